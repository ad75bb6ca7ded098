/*
 * The start: does the home screen's part of launching the app under Robolectric, the Android host
 * here. It launches NativeMainActivity as the launcher would, then closes it as the system would,
 * printing what the native game stand-in received at each step. Run it with
 * mvn test -Dtest=HomeScreen
 */
package com.dalrilio.mus6.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import com.dalrilio.mus6.NativeMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void launch() {
        ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class);
        step("launch", () -> app.create().start().resume().visible());
        NativeMainActivity activity = app.get();
        System.out.println(activity.getPackageName() + " is running as the owner of the native main: "
                + !activity.isFinishing());
        step("pause", app::pause);
        step("stop", app::stop);
        step("destroy", app::destroy);
        System.out.println("process ended: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void step(String name, Runnable action) {
        System.out.println("== " + name);
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("native game received: " + NativeGame.calls());
    }
}
