package com.dalrilio.mus6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import com.dalrilio.mus6.stubs.NativeGame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NativeMainActivityTest {
    private ActivityController<NativeMainActivity> app;
    private NativeMainActivity activity;

    /** Each test launches the app as a new process would: the process-wide owner claim is free. */
    @Before
    public void launch() throws Exception {
        Field owner = NativeMainActivity.class.getDeclaredField("mainOwner");
        owner.setAccessible(true);
        ((AtomicBoolean) owner.get(null)).set(false);
        app = Robolectric.buildActivity(NativeMainActivity.class).create().start().resume().visible();
        activity = app.get();
        idle();
        NativeGame.calls();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchesAsTheOneOwnerOfTheNativeMain() {
        assertFalse(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        ActivityController<NativeMainActivity> second =
                Robolectric.buildActivity(NativeMainActivity.class).create();
        assertTrue(second.get().isFinishing());
        second.destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        app.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void savesAndLoadsTheAccountRecordEncrypted() throws Exception {
        byte[] record = new byte[92];
        for (int index = 0; index < record.length; index++) record[index] = (byte) index;
        assertTrue(activity.saveAccounts(record));
        assertArrayEquals(record, activity.loadAccounts());
        File file = new File(activity.getNoBackupFilesDir(), "accounts_v1.enc");
        assertEquals(122, file.length());

        assertFalse(activity.saveAccounts(new byte[91]));
        assertArrayEquals(record, activity.loadAccounts());

        byte[] body = Files.readAllBytes(file.toPath());
        body[60] ^= 1;
        Files.write(file.toPath(), body);
        assertNull(activity.loadAccounts());
    }
}
