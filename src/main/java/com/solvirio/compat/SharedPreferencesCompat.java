package com.solvirio.compat;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides compatibility for the SharedPreferences Editor.apply() method.
 */
public class SharedPreferencesCompat {

    /** Existing apply method, or null on devices running older API versions that don't have apply. */
    private static final Method sApplyMethod = findApplyMethod();

    /**
     * Looked up by reflection once per class load, so editors on platforms without apply fall back
     * to commit.
     */
    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        }
        catch (NoSuchMethodException unused) {
            // Will use commit
            return null;
        }
    }

    /** Applies the editor -- via apply() if available, otherwise it applies commit(). */
    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                // apply writes asynchronously and returns nothing, while commit writes
                // synchronously.
                sApplyMethod.invoke(editor);
                return; // we were successful
            }
            catch (InvocationTargetException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
        }
        // Also reached when the reflective call fails, so the changes are still written through
        // commit.
        editor.commit();
    }
}
