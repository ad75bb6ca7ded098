/*
 * Stand-in for the part of the Android host that Robolectric lacks: NativeActivity.onCreate casts
 * the class loader to BaseDexClassLoader and loads the game through it, which fails here. This
 * shadow runs Activity's own onCreate in its place; the game library is already loaded by
 * NativeMainActivity's static initializer. As the device's system does before app code runs, it
 * also installs the AndroidKeyStore stand-in when no such provider is present.
 */
package com.dalrilio.mus6.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import java.security.Security;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle state) {
        if (Security.getProvider(AndroidKeyStore.NAME) == null) {
            Security.addProvider(new AndroidKeyStore());
        }
        reflector(ActivityReflector.class, realActivity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
