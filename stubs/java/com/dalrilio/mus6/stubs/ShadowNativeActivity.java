/*
 * Stand-in for the part of the Android host that Robolectric lacks: NativeActivity.onCreate casts
 * the class loader to BaseDexClassLoader and loads the game through it, which fails here. This
 * shadow runs Activity's own onCreate in its place; the game library is already loaded by
 * NativeMainActivity's static initializer.
 */
package com.dalrilio.mus6.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, realActivity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
