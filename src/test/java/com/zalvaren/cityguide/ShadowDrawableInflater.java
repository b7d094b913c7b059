package com.zalvaren.cityguide;

import android.graphics.drawable.Drawable;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The support library's TintResources get the system class loader, which on a device holds the
 * platform but in Robolectric loads the platform's classes a second time, outside the sandbox.
 * Drawables named by class in the platform's XML are loaded here from the sandbox instead.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            // The shadow's own class loader is the sandbox's. The class must have a public
            // no-argument constructor, or this ends in InflateException.
            return Class.forName(className, true, ShadowDrawableInflater.class.getClassLoader())
                    .asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InflateException("Error inflating class " + className, e);
        }
    }
}
