/*
 * Keeps the guide's downloadable content current. It fetches a remote master XML and compares it
 * with the copy stored in the app's files directory, then queues the newer archives for download.
 * Each finished archive is unpacked into external storage and the app database folder, and the
 * fetched master is then stored as the new local copy. The calls depend on one another in order:
 * checkForUpdateRemote, then downloadUpdate, then processUpdate once per finished download id
 * while checkUpdateStatus is polled, and last finishUpdate or cancelUpdates. The DataConfig passed
 * between these calls is shared mutable state, since each entry's download id and status are
 * written here and read back later.
 */
package com.zalvaren.cityguide.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.util.ApplicationLanguage;
import com.solvirio.compat.DownloadManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateManager 
{

	public static final int MSG_DOWNLOAD_SUCCEEDED = 0;
	public static final int MSG_DOWNLOAD_FAILED = 1;
	public static final int MSG_REPORT_PROGRESS = 2;
	public static final int MSG_REPORT_VERIFYING = 3;
	
	/**
	 * XML element and attribute names the two SAX handlers look for; element names are compared
	 * ignoring case, while attributes are read exactly through Attributes.getValue.
	 */
	protected static final String ZIPFILE = "zipfile";
	protected static final String HUMAN_READABLE = "humanreadable";
	protected static final String IDENTIFIER_ATTRIBUTE_ID = "id";
	protected static final String IDENTIFIER_ATTRIBUTE_NAME = "identifier";
	protected static final String IDENTIFIER_ATTRIBUTE_SERVER_MASTER = "serverMaster";

	protected static final String LANGUAGE = "language";
	
	protected static final String CATEGORY = "category";
	protected static final String AVAILABLE_DATE = "availabledate";
	protected static final String FILESIZE = "filesize";
	
	/**
	 * Names of the local copies in the app's files directory; each is also appended to the server
	 * URL to form the base against which relative config paths are resolved.
	 */
	public static final String LANGUAGE_MASTER_FILE = "languageMaster.xml";
	public static final String MASTER_FILE = "serverMaster.xml";
	/**
	 * Hidden names under the download directory where the raw downloaded configs are written; the
	 * data one is later copied over the local master by cleanup.
	 */
	private final static String LOCAL_DATA_CONFIG_FILE = ".downloadDataConfig";
	private final static String LOCAL_LANGUAGE_CONFIG_FILE = ".downloadLanguageConfig";
	private static final String TAG = UpdateManager.class.getName();
	
	private static String errorMessage = "";
	

	/**
	 * The modification time of the local master serves as the time of the last finished update;
	 * File.lastModified gives 0 when the file is absent, for example right after
	 * resetLocalDataConfig.
	 */
	public static long getLastUpdate(Context context)
	{
		final File localConfigFile = new File(context.getFilesDir(), MASTER_FILE);
		return localConfigFile.lastModified();
	}
	
	/**
	 * Wipes and recreates the download directory, downloads the master at masterFilePath, and
	 * returns only the entries that are new or newer than the local copy. Downloader and parse
	 * failures are rethrown as IOException with the original as cause.
	 */
	public static DataConfig checkForUpdateRemote(Context context, String masterFilePath) throws IOException 
	{
		File localConfigFile = new File(context.getFilesDir(), MASTER_FILE);
		
		DataConfig config = null;

		File dataPath = getDownloadPath(context);
		
		// Deleting first discards any archive or extracted folder from an earlier run, including
		// one that may still be in progress.
		deleteDir(dataPath);
		dataPath.mkdirs();
		
		String serverUrl = context.getResources().getString(R.string.serverUrl);

		Downloader downloader = new Downloader(context, serverUrl+MASTER_FILE,
				localConfigFile.getAbsolutePath(), dataPath.getAbsolutePath(),
				"App Downloader");
		downloader.setup();

		try {
			config = downloader.getDataConfig(masterFilePath,localConfigFile.getAbsolutePath());
		} catch (DownloaderException e) {
			final IOException ex = new IOException("failed to download config");
			ex.initCause(e);
			throw ex;
		} catch (SAXException e) {
			final IOException ex = new IOException("failed to parse config");
			ex.initCause(e);
			throw ex;
		}

		// An empty diff is reported as null, so callers need only test for null to learn there is
		// nothing to download.
		if (config == null || config.mFiles.size() == 0) {
			config = null;
		}

		return config;
	}
	
	/**
	 * Same download-then-parse path as checkForUpdateRemote but for the language master; it also
	 * wipes the download directory, and a master with no language entries yields null.
	 */
	public static LanguageConfig getAvailableLanguagesRemote(Context context, String languageFilePath) throws IOException 
	{
		File localConfigFile = new File(context.getFilesDir(), LANGUAGE_MASTER_FILE);
		
		LanguageConfig config = null;

		File dataPath = getDownloadPath(context);
		
		deleteDir(dataPath);
		dataPath.mkdirs();
		
		String serverUrl = context.getResources().getString(R.string.serverUrl);


		Downloader downloader = new Downloader(context, serverUrl+LANGUAGE_MASTER_FILE,
			localConfigFile.getAbsolutePath(), dataPath.getAbsolutePath(),"App Downloader");
		
		downloader.setup();

		try {
			config = downloader.getLanguageConfig(languageFilePath);
		} catch (DownloaderException e) {
			final IOException ex = new IOException("failed to download config");
			ex.initCause(e);
			throw ex;
		} catch (SAXException e) {
			final IOException ex = new IOException("failed to parse config");
			ex.initCause(e);
			throw ex;
		}

		if (config == null || config.mFiles.size() == 0) {
			config = null;
		}

		return config;
	}

	/**
	 * Removing the local master makes the next checkForUpdateRemote find no local config, so every
	 * remote entry counts as new and is offered again.
	 */
	public static void resetLocalDataConfig(Context context)
	{
		final File localConfigFile = new File(context.getFilesDir(), MASTER_FILE);
		
		final File configPath = new File(localConfigFile.getAbsolutePath());
		if (configPath.isFile()) {
			configPath.delete();
		}
	}
	
	/**
	 * True only when an active network exists and reports connected; a null active network means
	 * no connectivity.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Builds a folder named after the package under Cityguide on the primary external storage;
	 * mkdirs returns false when the folder already exists, so success is judged by exists()
	 * afterwards.
	 */
	private static File getExternalFilesDir(Context context) throws IOException
	{
	    final File dir = Environment.getExternalStorageDirectory();
	    final File finalFile = new File(dir, "Cityguide/"+ context.getPackageName() );
	    finalFile.mkdirs();
	    
	    if(!finalFile.exists())
	    {
	        throw new IOException("failed to get external files dir");
	    }
	    
	    return finalFile;
	    
	}
	
	/**
	 * Queues one download per entry into the download directory, named by the entry's mDest, and
	 * records the returned download id in mId, which processUpdate later matches on. The download
	 * directory must already exist, as checkForUpdateRemote leaves it.
	 */
	public static void downloadUpdate(Context context, DataConfig config) throws IOException
	{
		final File downloadPath = getDownloadPath(context);

		final DownloadManager downloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
		
		for(DataConfig.File f: config.mFiles)
		{
			final File updateFile = new File(downloadPath, f.mDest);

			final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(f.mSrc));
			request.setAllowedNetworkTypes(3);
			request.setDestinationUri(Uri.fromFile(updateFile));
			request.setTitle(f.mTitle);

			f.mId = downloadManager.enqueue(request);
		}
	}

	/**
	 * All downloaded configs, archives and unpacked folders share this one subfolder, which is why
	 * deleting it clears a whole update run.
	 */
	private static File getDownloadPath(Context context) throws IOException
	{
		return new File(getExternalFilesDir(context), "download");
	}
	
	/**
	 * Refreshes the modification time of an existing file or creates it empty otherwise; a failed
	 * time update is only logged.
	 */
	private static void touchFile(File f) throws IOException
	{
		if(f.exists())
		{
			if(!f.setLastModified(System.currentTimeMillis()))
			{
				Log.e(TAG, "could not touch file: " + f.getAbsolutePath());
			}
		}
		else
		{
			f.createNewFile();
		}
	}
	
	/**
	 * Resolves an archive entry name under baseDir and throws IOException for any name whose
	 * canonical path lies outside it. For base /d, entry a/b.png gives /d/a/b.png and passes,
	 * while ../x gives /x and throws; the appended separator keeps a sibling like /d2 from
	 * matching the prefix /d.
	 */
	private static File resolveZipEntry(File baseDir, String entryName) throws IOException
	{
		final File target = new File(baseDir, entryName);
		final String basePath = baseDir.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
		{
			throw new IOException("zip entry outside of target dir: " + entryName);
		}
		return target;
	}
	
	/**
	 * Moves or merges src into dest and returns false only when a nested copy returned false. A
	 * directory is moved with one rename when dest is missing; otherwise its children are copied
	 * one by one, overwriting same-named files and keeping others already in dest. A plain file is
	 * copied byte by byte, truncating dest, and a missing source throws FileNotFoundException.
	 */
	private static boolean copy(File src, File dest) throws IOException
	{
		if(src.isDirectory())
		{
			if (!dest.exists())
			{
				// The rename can only succeed once dest's parent folders exist.
				dest.getParentFile().mkdirs();
				if (src.renameTo(dest))
				{
					return true;  // simple move.
				}
				// the update of another archive, unpacked at the same time, made it meanwhile
			}

			String[] list = src.list();
			for (String file : list)
			{
				final File srcFile = new File(src, file);
				final File destFile = new File(dest, file);
				if (!copy(srcFile, destFile))
				{
					return false;
				}
			}
		}
		else
		{
			final InputStream in = new FileInputStream(src);
			final OutputStream out = new FileOutputStream(dest);
			
			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			try
			{
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		
		return true;
	}
	
	   /**
	    * Closes a non-null stream and swallows any IOException, so cleanup in finally blocks
	    * cannot hide the parse result or the original error.
	    */
	   private static void quietClose(InputStream is) {
	       try {
	           if (is != null) {
	               is.close();
	           }
	       } catch (IOException e) {
	       }
	   }
	   
	   /**
	    * Copies until end of stream and closes both streams in every case, so callers hand over
	    * ownership of both; the extraction passes a fresh entry stream and a fresh buffered file
	    * stream each time.
	    */
	   public final static void copyInputStream(InputStream in, OutputStream out) throws IOException
	   {
		   byte[] buffer = new byte[1024];
		   int len;

		   try
		   {
			   while((len = in.read(buffer)) >= 0)
			   {
			      out.write(buffer, 0, len);
			   }
		   }
		   finally
		   {
			   in.close();
			   out.close();
		   }
		}
	   
		/**
		 * Deletes depth first, stopping and returning false at the first child that cannot be
		 * removed. A plain file is simply deleted, and a path that does not exist returns false.
		 */
		public static boolean deleteDir(File dir)
		{
			if(dir.isDirectory())
			{
				String[] children = dir.list();
				if (children != null)
				{
					for (int i=0; i<children.length; i++)
					{
						boolean success = deleteDir(new File(dir, children[i]));
						if (!success)
						{
							return false;
						}
					}
				}
			}
			
			// The directory is now empty so delete it
			return dir.delete();
		}   
	   
		/**
		 * Returns null when the file is missing or when parsing throws anything, the latter being
		 * logged; getDataConfig treats a null result as having no local entries.
		 */
		private static DataConfig getLocalDataConfig(Context context, String configFilename) 
		{
			DataConfig config = null;
			final File configPath = new File(configFilename);
			final FileInputStream is;
			try {
				is = new FileInputStream(configPath);
			} catch (FileNotFoundException e) {
				return null;
			}

			try {
				config = DataConfigHandler.parse(context, is);
			} catch (Exception e) {
				Log.e(TAG, "Unable to read local config file", e);
			} finally {
				quietClose(is);
			}
			return config;
		} 
		
	/**
	 * Removes every download the manager query returns, then deletes the whole download directory
	 * so partial archives and extracted folders go too.
	 */
	public static void cancelUpdates(Context context, DataConfig mUpdates) throws IOException
	{
		final DownloadManager downloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
		final DownloadManager.Query query = new DownloadManager.Query();
		query.orderBy("last_modified_timestamp", DownloadManager.ORDER_ASCENDING);

		Cursor c = null;
		
		try
		{
			c = downloadManager.query(query);
			// The finally block closes the cursor even when a column lookup or a removal throws.
			if(c != null)
			{
				final int columnRequestId = c.getColumnIndexOrThrow("_id");
				for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					final long id = c.getLong(columnRequestId);
					downloadManager.remove(id);
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		// delete the download directory
		deleteDir(getDownloadPath(context));
	}
	
	/**
	 * Called once a download with the given id has finished. The entry moves from NEW to
	 * PROCESSING on the calling thread before the worker starts, so a repeated call for the same
	 * id is logged and ignored; an id with no matching entry is ignored silently.
	 */
	public static void processUpdate(final Context context, final DataConfig mUpdates, final long id)
	{	
		final DataConfig.File updateConfigFile = getUpdateConfigFile(mUpdates, id);
		if(updateConfigFile != null)
		{
			if(updateConfigFile.mProcessed != DataConfig.Status.NEW)
			{
				// file already processed...
				Log.d(TAG, "ignoring already processed update: " + updateConfigFile.mDest + " with id: " + id);
				return;
			}
			
			updateConfigFile.mProcessed = DataConfig.Status.PROCESSING;
			new Thread(new Update(context, updateConfigFile, id)).start();
		}
	}
	
	/**
	 * Worker that unpacks one finished archive and installs its contents. Whatever the outcome, it
	 * removes the download from the manager and broadcasts a completion intent carrying the id.
	 */
	private static class Update implements Runnable
	{
		private final Context context;
		private final DataConfig.File updateConfigFile;
		private final long id;

		public Update(final Context context, final DataConfig.File updateConfigFile, final long id)
		{
			this.context = context;
			this.updateConfigFile = updateConfigFile;
			this.id = id;
		}
		
		@Override
		public void run()
		{
			try
			{		
				// copy update...
				
				Log.d(TAG, "processing update: " + updateConfigFile.mDest);
				
				final File externalFilesDir = getExternalFilesDir(context);
				
				final File downloadPath = getDownloadPath(context);

				final File updateFile = new File(downloadPath, updateConfigFile.mDest);
		           
				ZipFile updateZip = null;
				try
				{
					// Every entry is written beneath the download directory; resolveZipEntry
					// throws for any entry that would land elsewhere, which fails the whole
					// update.
					updateZip = new ZipFile(updateFile);
					
					final Enumeration<? extends ZipEntry> entries = updateZip.entries();
					  while(entries.hasMoreElements()) {
					    ZipEntry entry = entries.nextElement();
					    if(entry.isDirectory()) {
					      resolveZipEntry(downloadPath, entry.getName()).mkdirs();
					      continue;
					    }
					    
					    File destinationFilePath = resolveZipEntry(downloadPath, entry.getName());
					    // File entries can come before any entry for their folder, so parents are
					    // created for each file.
					    destinationFilePath.getParentFile().mkdirs();
					    
					    copyInputStream(updateZip.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(destinationFilePath), 1024));
					  }
					
					updateZip.close();
					
					// The archive must unpack into a folder named after the entry's identifier,
					// holding images, thumbnails, an optional audio folder and identifier.sqlite.
					final File updateExtracted = new File(downloadPath, updateConfigFile.mIdentifier);
					
					final File updateImages = new File(updateExtracted, "images");
					final File imagesDestination = new File(externalFilesDir, "images");
					
					// Images and thumbnails are required: if the folder is missing, copy tries to
					// open it as a file and throws FileNotFoundException, which marks the update
					// FAILED.
					if(!copy(updateImages, imagesDestination))
					{
						throw new IOException("failed to copy dir: " + updateImages + " to: " + imagesDestination);
					}
					
					// Prevent the files to show up in the media library
					touchFile(new File(imagesDestination, ".nomedia"));
					
					
					final File updateThumbnails = new File(updateExtracted, "thumbnails");
					final File thumbnailsDestination = new File(externalFilesDir, "thumbnails");
						
					if(!copy(updateThumbnails, thumbnailsDestination))
					{
						throw new IOException("failed to copy dir: " + updateThumbnails + " to: " + thumbnailsDestination);
					}

					touchFile(new File(thumbnailsDestination, ".nomedia"));

					final File updateAudio = new File(updateExtracted, "audio");
					
					// Audio is optional and is copied only when the archive provides it.
					if(updateAudio.exists())
					{
					    final File audioDestination = new File(externalFilesDir, "audio");
                        
						if(!copy(updateAudio, audioDestination))
						{
							throw new IOException("failed to copy dir: " + updateAudio + " to: " + audioDestination);
						}
						
						touchFile(new File(audioDestination, ".nomedia"));
					
					}
					
					// now copy database
                    final File updateSqliteFile = new File(updateExtracted, updateConfigFile.mIdentifier + ".sqlite");
                    // The database goes into the app's private files directory rather than
                    // external storage, replacing any database of the same name.
                    final File databaseDestination = new File(context.getFilesDir(), updateConfigFile.mIdentifier + ".sqlite");

					if(!copy(updateSqliteFile, databaseDestination))
					{
						throw new IOException("failed to copy database: " + updateSqliteFile + " to: " + databaseDestination);
					}

					// Delete the extracted directory
					deleteDir(updateExtracted);
			
					// OK is set only after every copy succeeded; any IOException above skips this
					// line and leads to FAILED.
					updateConfigFile.mProcessed = DataConfig.Status.OK;

				}
				finally
				{
					// The archive is closed and deleted whether or not extraction succeeded.
					if(updateZip != null)
					{
						try {
							updateZip.close();
						} catch (IOException e) {
							Log.e(TAG, "failed to close zip", e);
						}
					}
					
					// Delete the downloaded archive
					updateFile.delete();
				}
			}
			catch(IOException e)
			{
				Log.e(TAG, "processing update file: " + updateConfigFile.mDest + " failed", e);
				// The status change is what checkUpdateStatus reports; the exception itself is
				// only logged.
				updateConfigFile.mProcessed = DataConfig.Status.FAILED;
			}
			finally
			{
				Log.d(TAG, "deleting download with id: " + id);
				// Runs after success and failure alike, so the manager no longer holds this
				// download once it has been handled.
				final DownloadManager downloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
				downloadManager.remove(id);
				
				
				// Receivers of this action get the handled download id as an extra, after the
				// status above has been set.
				context.sendBroadcast(new Intent("com.solvirio.compat.DOWNLOAD_COMPLETE").putExtra("extra_download_id", id));
			}
		}
	}
	
	/**
	 * Linear search for the entry whose mId equals the id set by downloadUpdate; null when
	 * mUpdates is null or nothing matches.
	 */
	private static DataConfig.File getUpdateConfigFile(DataConfig mUpdates, long id)
	{
		if(mUpdates != null)
		{
			for(DataConfig.File u: mUpdates.mFiles)
			{
				if(u.mId == id)
				{
					return u;
				}
			}
		}
		return null;
	}
	
	/**
	 * Any FAILED entry or a null config gives FAILED at once; otherwise the result is OK only when
	 * every entry is OK, else PROCESSING. Statuses OK, PROCESSING, OK give PROCESSING, and an
	 * empty list gives OK.
	 */
	public static DataConfig.Status checkUpdateStatus(DataConfig mUpdates)
	{
		boolean done = true;
		if(mUpdates != null)
		{
			for(DataConfig.File u: mUpdates.mFiles)
			{
				if(u.mProcessed == DataConfig.Status.FAILED)
				{
					Log.d(TAG, "File " + u.getTitle() + " failed");
					return DataConfig.Status.FAILED;
				}
				
				done &= u.mProcessed == DataConfig.Status.OK;
			}
		}
		else
		{
			Log.d(TAG, "mUpdates null");
			return DataConfig.Status.FAILED;
		}
		
		return done ? DataConfig.Status.OK : DataConfig.Status.PROCESSING; 
	}
	
	   /**
	    * Fetches a single config file over HTTP into the data directory and parses it. setup must
	    * run before any other method, because it creates the HTTP client and the data directory
	    * handle.
	    */
	   private static class Downloader {
	        private final Context mContext;
	        private final String mFileConfigUrl;
			private final String mLocalConfigFile;
	        private final String mDataPath;
	        private File mDataDir;
	        /**
	         * Request in flight, kept so downloadStream can abort it on interruption; cleared
	         * after each file.
	         */
	        private DefaultHttpClient mHttpClient;
	        private HttpGet mHttpGet;
	        /**
	         * 32 << 10 is 32768 bytes, the size of the read buffer reused for every transfer of
	         * this instance.
	         */
	        private static final int CHUNK_SIZE = 32 << 10;
	        byte[] mFileIOBuffer = new byte[CHUNK_SIZE];

	        public Downloader(final Context context, String fileConfigUrl, final String localConfigFile, String dataPath,
	                String userAgent) {

	            mContext = context;
	            mFileConfigUrl = fileConfigUrl;
				mLocalConfigFile = localConfigFile;
	            mDataPath = dataPath;
	        }

	        /**
	         * Prepares downloader
	         */
	        public void setup() {
	            mHttpClient = new DefaultHttpClient();
	            mDataDir = new File(mDataPath);
	        }

	        /**
	         * Downloads the remote data config and returns the files that are
	         * new or newer than in the local config.
	         */
	        private DataConfig getDataConfig(String masterFilePath,String localConfigFile) throws DownloaderException, ClientProtocolException, IOException, SAXException {

				// A missing or unreadable local master is not an error; it only means every remote
				// entry is returned below.
				DataConfig localConfig = getLocalDataConfig(mContext, localConfigFile);
				if(localConfig == null)
				{
					Log.i(TAG, "Couldn't find local config.");
				}
				
	            if (!mDataDir.exists()) {
	                Log.i(TAG, "Creating directory " + mDataPath);
	                mDataDir.mkdirs();
                    mDataDir.mkdir();
	                if (!mDataDir.exists()) {
	                	throw new DownloaderException("Could not create the directory " + mDataPath);
	                }
	            }

	            // The remote master is saved as .downloadDataConfig in the data directory, where
	            // cleanup later picks it up.
	            final File tmpConfig = download(masterFilePath, LOCAL_DATA_CONFIG_FILE);
	            
	        	 DataConfig remoteConfig;
	             final InputStream is = new FileInputStream(tmpConfig);
	             try {
	            	 remoteConfig = DataConfigHandler.parse(mContext, is);
	             } finally {
	                 quietClose(is);
	             }

	            DataConfig diffConfig;
	            
	            // Without a local copy, the whole remote list is the diff.
	            if(localConfig == null)
	            {
	            	diffConfig = remoteConfig;
	            	
	            } else
	            {
	            	// Each remote entry is matched by identifier, ignoring case, against the local
	            	// list. Given a local A, a remote A with a later availabledate and a remote B
	            	// with no local match, the diff holds both; a remote A whose date is equal or
	            	// earlier is left out.
	            	diffConfig = new DataConfig();
		    		
	    			for(DataConfig.File remoteFile: remoteConfig.mFiles)
	    			{
	    				boolean found = false;
	    				final String identifier = remoteFile.mIdentifier;

	    				for(DataConfig.File localFile: localConfig.mFiles)
	    				{
	    					if(!identifier.equalsIgnoreCase(localFile.mIdentifier))
	    					{
	    						continue;
	    					}

	    					found = true;

	    					if(remoteFile.mAvailableDate.after(localFile.mAvailableDate))
	    					{
	    						diffConfig.mFiles.add(remoteFile);
	    					}
	    					
	    					break;
	    				}

	    				if(!found)
	    				{
	    					diffConfig.mFiles.add(remoteFile);
	    				}

	            	}
	            }
	    			
			    	// The folder part of masterFilePath with a trailing slash is stored on the
			    	// result; for de/serverMaster.xml it becomes de/.
			    	String bucketLangPath = new File(masterFilePath).getParent()+"/";
			    	
			    	diffConfig.setBucketLanguagePath(bucketLangPath);
	    			       
	            return diffConfig;
	        }
	        
	        /**
	         * Downloads and parses the remote language config.
	         */
	        private LanguageConfig getLanguageConfig(String masterFilePath) throws DownloaderException, ClientProtocolException, IOException, SAXException {

				
	            if (!mDataDir.exists()) {
	                Log.i(TAG, "Creating directory " + mDataPath);
	                mDataDir.mkdirs();
                    mDataDir.mkdir();
	                if (!mDataDir.exists()) {
	                	throw new DownloaderException("Could not create the directory " + mDataPath);
	                }
	            }

	            
	            // The language master is always returned whole, with no comparison against a local
	            // copy.
	            final File tmpConfig = download(masterFilePath, LOCAL_LANGUAGE_CONFIG_FILE);
	            
	             LanguageConfig remoteConfig;
	             final InputStream is = new FileInputStream(tmpConfig);
	             try {
		                remoteConfig = LanguageConfigHandler.parse(mContext, is);
	             } finally {
	                 quietClose(is);
	             }
	    			       
	            return remoteConfig;
	        }
	        /**
	         * Copies the saved remote master over the local master so the next check diffs against
	         * it; throws FileNotFoundException if no check has written that file since the
	         * download directory was last cleared.
	         */
	        private void cleanup() throws IOException {
	            final File realConfig = new File(mDataDir, LOCAL_DATA_CONFIG_FILE);
	            final File dataConfig = new File(mLocalConfigFile);
	            copy(realConfig, dataConfig);
	        }
	        
	        /**
	         * Writes the file at masterFilePath into the data directory under configFile,
	         * replacing any earlier copy, and returns that file. Offset 0 with unknown length
	         * means a plain GET with no byte count check.
	         */
	        private File download(String masterFilePath, String configFile) throws DownloaderException,
	                ClientProtocolException, IOException
	        {
	            final File destFile = new File(mDataDir, configFile);
	            final FileOutputStream os = openOutput(configFile, false);
	            try {
	                // a negative expected length means the length is unknown
	                downloadFile(masterFilePath, os, 0, -1L);
	            } finally {
	                os.close();
	            }
	            return destFile;
	        }
	        
	        private void downloadFile(String src, FileOutputStream os, long startOffset,
	                long expectedLength) throws ClientProtocolException, IOException, DownloaderException
	        {
	            // A negative expectedLength means unknown and turns off the length check below.
	            boolean lengthIsKnown = expectedLength >= 0;
	            if (startOffset < 0) {
	                throw new IllegalArgumentException("Negative startOffset:" + startOffset);
	            }
	            if (lengthIsKnown && startOffset > expectedLength) {
	                throw new IllegalArgumentException("startOffset > expectedLength" + startOffset + " "
	                        + expectedLength);
	            }

	            final InputStream is = get(src, startOffset, expectedLength);
	            try {
	                long bytesRead = downloadStream(is, os);
	                if (lengthIsKnown) {
	                    // The body must hold exactly the bytes from startOffset up to
	                    // expectedLength; for 100 and 500 that is 400.
	                    long expectedBytesRead = expectedLength - startOffset;
	                    if (expectedBytesRead != bytesRead) {
	                        Log.e(TAG, "Bad file transfer from server: " + src + " Expected "
	                                + expectedBytesRead + " Received " + bytesRead);
	                        throw new DownloaderException(
	                                "Incorrect number of bytes received from server");
	                    }
	                }
	            } finally {
	                is.close();
	                // after we have gotten the file, we are done with the GET request.
	                mHttpGet = null;
	            }
	        }

	        /**
	         * Resolves url against the master URL, sends a GET, and returns the body stream
	         * positioned at startOffset. A positive offset adds a Range header and expects status
	         * 206 instead of 200.
	         */
	        private InputStream get(String url, long startOffset, long expectedLength)
	                throws ClientProtocolException, IOException
	        {
	            url = normalizeUrl(url);

	            Log.i(TAG, "Get " + url);
	            mHttpGet = new HttpGet(url);

	            int expectedStatusCode = 200;

	            if (startOffset > 0) {
	                String range = "bytes=" + startOffset + "-";
	                if (expectedLength >= 0) {
	                    // HTTP range ends are inclusive, so offset 100 with length 500 asks for
	                    // bytes=100-499.
	                    range += expectedLength - 1;
	                }
	                Log.i(TAG, "requesting byte range " + range);
	                mHttpGet.addHeader("Range", range);
	                expectedStatusCode = 206;
	            }
	            HttpResponse response = mHttpClient.execute(mHttpGet);

	            long bytesToSkip = 0;

	            int statusCode = response.getStatusLine().getStatusCode();
	            if (statusCode != expectedStatusCode) {
	                // A server that ignores the range answers 200 with the whole body, so the
	                // first startOffset bytes are skipped here instead.
	                if (statusCode == 200 && expectedStatusCode == 206) {
	                    Log.i(TAG, "Byte range request ignored");
	                    bytesToSkip = startOffset;
	                } else {
	                    throw new IOException("Unexpected Http status code " + statusCode
	                            + " expected " + expectedStatusCode);
	                }

	            }
	            HttpEntity entity = response.getEntity();
	            InputStream is = entity.getContent();
	            if (bytesToSkip > 0) {
	                is.skip(bytesToSkip);
	            }
	            return is;
	        }

	        /**
	         * Creates missing parent folders first and throws DownloaderException if they still do
	         * not exist.
	         */
	        private FileOutputStream openOutput(String dest, boolean append)
	                throws FileNotFoundException, DownloaderException {
	            final File destFile = new File(mDataDir, dest);
	            final File parent = destFile.getParentFile();
	            if (!parent.exists()) {
	                parent.mkdirs();
	            }
	            if (!parent.exists()) {
	                throw new DownloaderException("Could not create directory "
	                        + parent.toString());
	            }
	            return new FileOutputStream(destFile, append);
	        }

	        /**
	         * Copies in chunks until end of stream and returns the byte count. Thread.interrupted
	         * clears the flag as it tests it; on interruption the request is aborted and
	         * DownloaderException thrown, leaving a partial file behind.
	         */
	        private long downloadStream(InputStream is, FileOutputStream os) throws DownloaderException,
	                IOException {
	            long totalBytesRead = 0;
	            while (!Thread.interrupted()) {
	                final int bytesRead = is.read(mFileIOBuffer);
	                if (bytesRead < 0) {
	                    return totalBytesRead;
	                }
	                    totalBytesRead += bytesRead;
	                os.write(mFileIOBuffer, 0, bytesRead);
	            }
	            Log.i(TAG, "downloader thread interrupted.");
	            mHttpGet.abort();
	            throw new DownloaderException("Thread interrupted");
	        }
	        
	        /**
	         * A relative url replaces the last path segment of the master URL, while an absolute
	         * url is kept. With a base ending in /data/serverMaster.xml, the path
	         * de/serverMaster.xml resolves to /data/de/serverMaster.xml on the same host.
	         */
	        private String normalizeUrl(String url) throws MalformedURLException {
	            final URL source = new URL(mFileConfigUrl);
	            final URL normalized = new URL(source, url);
	            return normalized.toString();
	        }

	    }

	   
	   /**
	    * Checked failure of the download steps; the public entry points rewrap it as IOException.
	    */
	   private static class DownloaderException extends Exception {

	        private static final long serialVersionUID = -6319429338151745389L;

	        public DownloaderException(String reason) {
	            super(reason);
	        }
	    }

	   // for language master file
	   
		public static class LanguageConfig {
			/**
			 * One entry per language element, in document order.
			 */
			ArrayList<File> mFiles = new ArrayList<LanguageConfig.File>();
			
			/**
			 * Builds one ApplicationLanguage per entry from its master path and locale, keeping
			 * the list order.
			 */
			public List<ApplicationLanguage> getLanguages()
			{
				List<ApplicationLanguage> appLangList = new ArrayList<ApplicationLanguage>();
				for(File f: mFiles)
				{
					Log.d("UpdateManager", "ServerMaster Path: "+f.serverMasterPath);
					appLangList.add(new ApplicationLanguage(f.serverMasterPath, f.locale));
				}
				
				return appLangList;
			}
			
			/**
			 * Pairs a locale built from the id attribute with the path of that language's server
			 * master.
			 */
			static class File {
		        String serverMasterPath;
				Locale locale;
				public File(String strLocale,String serverMasterFile)
		        {
					this.serverMasterPath = serverMasterFile;
					// The whole string becomes the language part, so an id such as de gives a
					// locale with language de and no country.
					this.locale =  new Locale(strLocale);
		        }
		    }
		}
		
		
		
		/* Parses the language master file */

	     public static class LanguageConfigHandler  extends DefaultHandler {
	        
	    	 /**
	    	  * Attributes of the latest language start tag, read back when its end tag arrives.
	    	  */
	    	 private LanguageConfig mConfig;
	    	 private String mLocale;
	    	 private String mPath;
	       
	        /**
	         * Parses the stream as UTF-8 and returns the config built during parsing;
	         * startDocument creates it, so it is non-null after a successful parse.
	         */
	        public static LanguageConfig parse(Context context, InputStream is)
	                throws SAXException, UnsupportedEncodingException, IOException {
	        	LanguageConfigHandler handler = new LanguageConfigHandler();
	            Xml.parse(is, Xml.findEncodingByName("UTF-8"), handler);
	            return handler.mConfig;
	        }
	        
	        private static String getRequiredString(Attributes attributes, String localName)
	                throws SAXException {
	            // Attributes are looked up with an empty namespace URI; a missing one aborts the
	            // whole parse.
	            String result = attributes.getValue("", localName);
	            if (result == null) {
	                throw new SAXException("Expected attribute " + localName);
	            }

	            return result;
	        }

	        @Override
	        public void startDocument() throws SAXException {
	        	mConfig = new LanguageConfig();
	        }

	        @Override
	        public void startElement(String uri, String localName, String name, Attributes attributes)
	                throws SAXException {
	            // Both attributes are required; each language element adds one entry at its end
	            // tag.
	            if (localName.equalsIgnoreCase(LANGUAGE)) {
	            	mLocale = getRequiredString(attributes, IDENTIFIER_ATTRIBUTE_ID);
	            	mPath = getRequiredString(attributes, IDENTIFIER_ATTRIBUTE_SERVER_MASTER);
	            
	            }
	        }

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if (mConfig != null) {
				if (localName.equalsIgnoreCase(LANGUAGE)) {
					final LanguageConfig.File f = new LanguageConfig.File(mLocale,mPath);
					mConfig.mFiles.add(f);

				} 
			}

		}
	     }
	   
	   
	   
	   //
	   // data structure describing the downloadable data files
	   
	   public static class DataConfig {
		   	/**
		   	 * Folder of the master this config came from, set by getDataConfig.
		   	 */
		   	String bucketLanguagePath;
		    String version;
		    ArrayList<File> mFiles = new ArrayList<File>();
		    
		    /**
		     * Sum of the declared sizes of all entries; three entries of 1000 bytes give 3000.
		     */
		    long getSize()
		    {
		    	long result = 0;
		    	for(File f: mFiles)
		    	{
		    		result += f.mSize;
		    	}
		    	
		    	return result;
		    }
		    
		    /**
		     * Returns the list itself, so callers' changes affect this config.
		     */
		    public List<File> getAllFiles()
		    {
		    	return mFiles;
		    }
		    public void setBucketLanguagePath(String bucketLanguagePath)
		    {
		    	this.bucketLanguagePath = bucketLanguagePath;
		    }
		    public String getBucketLanguagePath()
		    {
		    	return this.bucketLanguagePath;
		    }
		    
		    public static class File {

		        /**
		         * Key for matching remote and local entries, and also the name of the folder and
		         * database file inside the archive.
		         */
		        final String mIdentifier;

		        /**
		         * URL the archive is downloaded from, and its file name in the download directory.
		         */
		        String mSrc;
		        String mDest;
		        String mMd5;

				long mSize;
		    	
		        Date mAvailableDate;
		        
		        /**
		         * Progress of this entry, advanced by processUpdate and its worker.
		         */
		        Status mProcessed = Status.NEW;
		        
		        /**
		         * Download id from the manager, set by downloadUpdate; 0 until then.
		         */
		        long mId;
		        final String mTitle;
		        
		        public File(String identifier, String src, String dest, long size, Date availableDate, String title) {
		            mIdentifier = identifier;
		            mSrc = src;
		            mDest = dest;
		            mSize = size;
		            mAvailableDate = availableDate;
		            mTitle = title;

		        }
		        
		        public String getTitle()
		        {
		        	return mTitle;
		        }
		        
		        public String getFilename()
		        {
		        	return mDest;
		        }
		        
		        public long getFileSize()
		        {
		        	return mSize;
		        }
		        
		    }

		    /**
		     * NEW until processUpdate claims the entry, PROCESSING while the worker runs, then OK
		     * or FAILED.
		     */
		    public enum Status
		    {
		    	NEW,
		    	PROCESSING,
		    	FAILED,
		    	OK;
		    	
		    }
	   }	   
	   
	     /**
	      * Text of each element is gathered in mBuilder, and simple elements store their value
	      * until the closing category element turns them into one entry.
	      */
	     public static class DataConfigHandler extends DefaultHandler {
	        private final Context mContext;
	        private DataConfig mConfig;
	        private StringBuilder mBuilder;

	        /**
	         * Values of the category being parsed; cleared after each category.
	         */
	        private String mIdentifier;
	        private Date mAvailableDate;

	        private String mPath;
	        private String mTitle;
	        private int mFilesize;
	        /**
	         * Language folder of the current application language, placed in each archive URL.
	         */
	        private final String languagePath;

	        public static DataConfig parse(Context context, InputStream is)
	                throws SAXException, UnsupportedEncodingException, IOException {
	            DataConfigHandler handler = new DataConfigHandler(context);
	            Xml.parse(is, Xml.findEncodingByName("UTF-8"), handler);
	            return handler.mConfig;
	        }

	        public DataConfigHandler(Context context) {
	            mContext = context;
	            // The application context must be a CityGuideApplication; any other type throws
	            // ClassCastException here.
	            languagePath = ((CityGuideApplication)context.getApplicationContext()).getApplicationLanguage().getLanguagePath();
	        }

	        private static String getRequiredString(Attributes attributes, String localName)
	                throws SAXException {
	            String result = attributes.getValue("", localName);
	            if (result == null) {
	                throw new SAXException("Expected attribute " + localName);
	            }

	            return result;
	        }

	        @Override
	        public void startDocument() throws SAXException {
	            mBuilder = new StringBuilder();
	            mConfig = new DataConfig();
	        }

	        @Override
	        public void startElement(String uri, String localName, String name, Attributes attributes)
	                throws SAXException {
	            // Only the identifier comes from an attribute; every other value arrives as
	            // element text.
	            if (localName.equalsIgnoreCase(CATEGORY)) {
	                mIdentifier = getRequiredString(attributes, IDENTIFIER_ATTRIBUTE_NAME);
	            }
	        }

	        @Override
	        public void endElement(String uri, String localName, String name) throws SAXException {
	            if (mConfig == null) {
	                return;
	            }
	            
	            if(localName.equalsIgnoreCase(HUMAN_READABLE))
	            {
	            	mTitle = mBuilder.toString().trim();
	            }
	            else if (localName.equalsIgnoreCase(AVAILABLE_DATE)) {
	            	String s = mBuilder.toString();

	                s = s.trim();
	                
	                
	                // Expects a date, a literal T, a time and a numeric zone such as +0100; any
	                // other form raises ParseException, rethrown as SAXException to stop the
	                // parse.
	                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	    			Date date;
					try {
						date = sdf.parse(s);
					} catch (ParseException e) {
						throw new SAXException(e);
					}

	    			mAvailableDate = date;
	            } else if (localName.equalsIgnoreCase(ZIPFILE)) {
	                mPath = mBuilder.toString().trim();
	            } else if (localName.equalsIgnoreCase(FILESIZE)) {
	            	// A non-numeric filesize throws NumberFormatException, which is not a
	            	// SAXException and passes straight out of parse.
	            	mFilesize = Integer.parseInt(mBuilder.toString().trim());
	            }else if (localName.equalsIgnoreCase(CATEGORY)) {
	            		File path = new File(mPath);
	                
	                // Only the last path segment of zipfile is used: for packs/old.zip the source
	                // is the server URL, then the language path, then /old.zip, and the local name
	                // is old.zip.
	                DataConfig.File file = new DataConfig.File(mIdentifier, getServerUrl(mContext) + languagePath + "/" + path.getName(), path.getName(), mFilesize, mAvailableDate,  mTitle);
	                
	                // add it to mConfig
	                mConfig.mFiles.add(file);

	                // Reset so values from one category cannot leak into the next.
	                mPath = null;
	                mAvailableDate = null;
	                mFilesize = 0;
	                mIdentifier = null;
	                mTitle = null;
	            } 

	            // Cleared after every end tag so each element's text starts empty; whitespace
	            // before a child's start tag is still collected, which is why values are trimmed.
	            mBuilder.setLength(0);
	        }

	        @Override
	        public void characters(char[] ch, int start, int length) throws SAXException {
	            mBuilder.append(ch, start, length);
	        }
	    }
	   
	    /**
	     * Base server URL from the app's string resources.
	     */
	    private static String getServerUrl(final Context context)
	    {
	    	return context.getString(R.string.serverUrl); 
	    }

		/**
		 * Makes the fetched master the local one by copying .downloadDataConfig out of the
		 * download directory; it works only while that file is still there, so it must run before
		 * cancelUpdates or another check deletes the directory.
		 */
		public static void finishUpdate(Context context) throws IOException
		{
	    	// store the downloaded config as the local config
			final File localConfigFile = new File(context.getFilesDir(), MASTER_FILE);

	    	final File dataPath = getDownloadPath(context);
			
			final Downloader downloader = new Downloader(context, 
	    			getServerUrl(context) + MASTER_FILE,
	    			localConfigFile.getAbsolutePath(),
	    			dataPath.getAbsolutePath(),
	    			"App Downloader");
	        
			downloader.setup();
	        downloader.cleanup();
		}
		
		public static String getLastError()
		{
			return errorMessage;
		}
		
}
