/*
 * Gives a SQLite helper whose database file is copied from a bundled asset instead of being built
 * by SQL. The constructor hands the base helper a wrapping context, and the helper's database
 * lookups and opens go through that wrapper. Before each lookup or open, the wrapper checks the
 * file on disk. If the file cannot be opened or its stored version differs from the requested one,
 * the asset is streamed over it first. A failed copy surfaces as an unchecked SQLException
 * carrying the IOException as its cause.
 */
package com.solvirio.compat.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the database from the asset folder when it is missing or has another version;
 * onCreate and onUpgrade do nothing.
 */
public class AssetSQLiteOpenHelper extends SQLiteOpenHelper
{
    public AssetSQLiteOpenHelper(Context context, String name, String assetName, SQLiteDatabase.CursorFactory factory, int version) {
        // The wrapper must be built before super runs, so the helper's later getDatabasePath and
        // openOrCreateDatabase calls hit the copying overrides rather than the plain context.
        super(new DBContextWrapper(context, assetName, version), name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static class DBContextWrapper extends ContextWrapper {

        private final String mAssetName;
        private final int mVersion;

        public DBContextWrapper(Context base, String assetName, int version)  {
            super(base);
            mAssetName = assetName;
            mVersion = version;
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)  {

            // The check runs on every open. A matching file is therefore left alone, while a
            // missing or differently versioned one is replaced before the real open.
            if (!checkDataBase(name)) {
                try {
                    copyDataBase(name);
                }
                catch (IOException e) {
                    // The override cannot throw the checked IOException, so it is wrapped with
                    // initCause to keep the original failure attached.
                    final SQLException sqlException = new SQLException("failed to copy database from assets");
                    sqlException.initCause(e);
                    throw sqlException;
                }
            }

            return super.openOrCreateDatabase(name, mode, factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

            if (!checkDataBase(name)) {
                try {
                    copyDataBase(name);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    final SQLException sqlException = new SQLException("failed to copy database from assets");
                    sqlException.initCause(e);
                    throw sqlException;
                }
            }
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);
        }

        /**
         * Newer platforms open the file by its path and never call openOrCreateDatabase, so the
         * copy is also made when the helper asks for the path.
         */
        @Override
        public File getDatabasePath(String name) {
            if (!checkDataBase(name)) {
                try {
                    copyDataBase(name);
                }
                catch (IOException e) {
                    final SQLException sqlException = new SQLException("failed to copy database from assets");
                    sqlException.initCause(e);
                    throw sqlException;
                }
            }
            return super.getDatabasePath(name);
        }

        private void copyDataBase(String name) throws IOException {

            // Open your local db as the input stream
            InputStream is = null;

            // Open the empty db as the output stream
            OutputStream os = null;

            try {

                is = getBaseContext().getAssets().open(mAssetName);
                // super is used here and in checkDataBase because the overridden getDatabasePath
                // would check and copy again and recurse.
                final File databaseFile = super.getDatabasePath(name);
                // On a fresh install the databases folder may not exist yet, and FileOutputStream
                // would fail without it.
                databaseFile.getParentFile().mkdirs();
                // Opening without append truncates any existing file, so a stale database is fully
                // replaced rather than merged.
                os = new FileOutputStream(databaseFile);
                byte[] buffer = new byte[1024];
                int length;
                // Reading stops at a non-positive count (end of stream), writing only the bytes
                // read into the 1024-byte buffer.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            }
            finally {
                // Close the streams
                if (os != null) {
                    // Close failures are swallowed so they cannot mask an exception from the copy
                    // itself.
                    try { os.close(); } catch (IOException e) { }
                }
                if (is != null) {
                    try { is.close(); } catch (IOException e) { }
                }

            }
        }

        private boolean checkDataBase(String name) {
            SQLiteDatabase checkDB = null;
            boolean isEqualVersion;
            try
            {
                // Opening fails with SQLiteException when the file is missing or unreadable.
                // NO_LOCALIZED_COLLATORS skips the locale collator setup during this check.
                checkDB = SQLiteDatabase.openDatabase(super.getDatabasePath(name).getAbsolutePath(), null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // The stored user version is compared with the constructor's. For example, 2 on
                // disk with 3 requested gives false, so the asset is copied over.
                isEqualVersion = mVersion == checkDB.getVersion();

            }
            catch(SQLiteException e) {
                // database doesn't exist yet.
                isEqualVersion = false;
            }
            finally {
                if (checkDB != null) {
                    checkDB.close();
                }
            }

            // checkDB keeps its reference after close, so being non-null here still means the open
            // succeeded.
            return checkDB != null && isEqualVersion;
        }
    }


}
