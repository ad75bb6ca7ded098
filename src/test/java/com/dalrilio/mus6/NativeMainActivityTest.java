package com.dalrilio.mus6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.dalrilio.mus6.stubs.NativeGame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NativeMainActivityTest {
    private ActivityController<NativeMainActivity> app;
    private NativeMainActivity activity;

    /** Each test launches the app as a new process would: the process-wide owner claim is free. */
    @Before
    public void launch() throws Exception {
        // activity is still null at this point, and Field.get accepts that only because mainOwner
        // is static. Clearing the flag undoes the claim that an earlier test's activity left in
        // static state shared across tests.
        this.<AtomicBoolean>field("mainOwner").set(false);
        app = Robolectric.buildActivity(NativeMainActivity.class).create().start().resume().visible();
        activity = app.get();
        idle();
        // Drains the calls recorded during launch, so each test's assertions see only the calls
        // that test triggers.
        NativeGame.calls();
    }

    private static void idle() {
        // Runs every message already due on the main looper, including anything the activity
        // posted from another thread. Delayed messages need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchesAsTheOneOwnerOfTheNativeMain() {
        assertFalse(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // A second instance created while the first one holds the claim is expected to finish
        // itself at once. Tearing it down must not end the process.
        ActivityController<NativeMainActivity> second =
                Robolectric.buildActivity(NativeMainActivity.class).create();
        assertTrue(second.get().isFinishing());
        second.destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Only destroying the owner is expected to kill the process, which ShadowProcess records
        // instead of exiting.
        app.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void savesAndLoadsTheAccountRecordEncrypted() throws Exception {
        // The record is exactly 92 bytes, filled with 0..91 so a round trip can be compared byte
        // for byte. The stored file is expected to be 30 bytes longer than the record.
        byte[] record = new byte[92];
        for (int index = 0; index < record.length; index++) record[index] = (byte) index;
        assertTrue(activity.saveAccounts(record));
        assertArrayEquals(record, activity.loadAccounts());
        File file = new File(activity.getNoBackupFilesDir(), "accounts_v1.enc");
        assertEquals(122, file.length());

        // A 91-byte record is refused, and the earlier file stays readable.
        assertFalse(activity.saveAccounts(new byte[91]));
        assertArrayEquals(record, activity.loadAccounts());

        byte[] body = Files.readAllBytes(file.toPath());
        // Flipping one bit inside the stored file must make loading fail with null rather than
        // return altered bytes.
        body[60] ^= 1;
        Files.write(file.toPath(), body);
        assertNull(activity.loadAccounts());
    }

    /** Calls the activity from another thread, as the game does, then runs what it posted. */
    private static void game(Runnable call) throws InterruptedException {
        // Joining before idle ensures that whatever the call posted is already queued when the
        // looper is drained.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // getDeclaredField finds only fields declared in NativeMainActivity itself, not inherited
        // ones.
        Field field = NativeMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    private void type(String text) throws Exception {
        EditText ime = field("ime");
        // Commits text through the view's InputConnection, as a soft keyboard would.
        // newCursorPosition 1 leaves the cursor after the inserted text.
        ime.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    @Test
    public void editsTextInCodePointsAndHidesOnlyTheFocusedEdit() throws Exception {
        // The selection is given in code points. Index 2 falls after 'a' and the two-unit emoji,
        // so the EditText cursor lands at UTF-16 index 3. Setting the text from the game is
        // expected not to echo an edit call back.
        game(() -> activity.updateEdit(5L, "a\uD83D\uDE00b", 2, 2, true, false, 32, true));
        EditText ime = field("ime");
        assertEquals(3, ime.getSelectionStart());
        assertFalse(NativeGame.calls().stream().anyMatch(call -> call.startsWith("edit(")));
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(ime.getWindowToken(), 0);
        game(() -> activity.updateEdit(5L, "a\uD83D\uDE00b", 2, 2, true, false, 32, false));
        assertTrue("a pending show request shows the keyboard again", shadowOf(keyboard).isSoftInputVisible());

        type("c");
        // Inserting 'c' at code point 3 gives a😀cb with the cursor at code point 3, which is
        // UTF-16 index 4. The test expects the same edit report twice.
        assertEquals(List.of("edit(5, a\uD83D\uDE00cb, 3, 3)", "edit(5, a\uD83D\uDE00cb, 3, 3)"),
                NativeGame.calls());

        // An unfocused update for another id (9) sends nothing and leaves edit 5's text alone.
        game(() -> activity.updateEdit(9L, "", 0, 0, false, false, 32, false));
        assertEquals(List.of(), NativeGame.calls());
        assertEquals("a\uD83D\uDE00cb", ime.getText().toString());

        // The same unfocused update for id 5 clears the field and reports a keyboard height of 0.
        game(() -> activity.updateEdit(5L, "", 0, 0, false, false, 32, false));
        assertEquals(List.of("keyboardHeight(0)"), NativeGame.calls());
        assertEquals("", ime.getText().toString());
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 4, 4, 0));
        idle();
    }

    @Test
    public void chatPairShowsThePartnerDropsOtherCharactersAndSwitchesFocus() throws Exception {
        // The twelve-argument form adds a partner edit id (6) and a name, and the name appears in
        // whisperPreview.
        game(() -> activity.updateEdit(5L, "hi", 2, 2, true, false, 60, true, false, 1, 6L, "Ana"));
        TextView whisper = field("whisperPreview");
        assertEquals("Ana", whisper.getText().toString());
        NativeGame.calls();

        // The test expects U+4E2D to be dropped whole. From the mixed string, only é and '!' are
        // kept.
        type("\u4E2D");
        EditText ime = field("ime");
        assertEquals("hi", ime.getText().toString());
        type("\u00E9\u4E2D!");
        assertEquals("hi\u00E9!", ime.getText().toString());
        NativeGame.calls();

        tap(whisper);
        // Tapping the preview first reports edit 5's text with the cursor at code point 4 (h, i,
        // é, !), then asks to focus edit 6.
        assertEquals(List.of("edit(5, hi\u00E9!, 4, 4)", "focusEdit(6)"), NativeGame.calls());
    }

    @Test
    public void doneEntersBackDismissesOnceAndANewShowOutrunsDismissKeyboard() throws Exception {
        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        EditText ime = field("ime");
        PopupWindow popup = field("inputPopup");
        NativeGame.calls();
        // Done is expected to report the text, send enter(5), report the text again, keep it in
        // the field and hide the popup.
        ime.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("edit(5, abc, 3, 3)", "enter(5)", "edit(5, abc, 3, 3)"),
                NativeGame.calls());
        assertEquals("abc", ime.getText().toString());
        assertFalse(popup.isShowing());

        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        assertTrue(popup.isShowing());
        NativeGame.calls();
        // While the popup shows, Back is consumed on both down and up, and it closes the popup
        // with a single edit report. Once the popup is closed, a further Back down is no longer
        // consumed.
        assertTrue(ime.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ime.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(ime.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("edit(5, abc, 3, 3)"), NativeGame.calls());
        assertFalse(popup.isShowing());

        // Show, dismiss and show are called back to back. After 200 ms of main-looper time the
        // later show wins and the popup stays. A lone dismissKeyboard then hides it once those 200
        // ms pass.
        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        game(activity::dismissKeyboard);
        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(popup.isShowing());
        game(activity::dismissKeyboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(popup.isShowing());
    }

    private void insets(boolean keyboard) {
        // Delivers window insets with the IME type at a 700 px bottom inset, or at zero and not
        // visible. This is what the system does when the keyboard opens or closes.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard ? 700 : 0))
                .setVisible(WindowInsets.Type.ime(), keyboard).build());
    }

    @Test
    public void reportsKeyboardHeightAndCancelsAnEditTheSystemClosed() throws Exception {
        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        NativeGame.calls();
        // Opening and then closing the keyboard reports both heights. A close the app did not ask
        // for also cancels edit 5.
        insets(true);
        insets(false);
        assertEquals(List.of("keyboardHeight(700)", "keyboardHeight(0)", "cancelEdit(5)"),
                NativeGame.calls());

        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        insets(true);
        EditText ime = field("ime");
        // After Done the EditText keeps focus, so a later close reports only the height and does
        // not cancel the edit.
        ime.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(ime.hasFocus());
        NativeGame.calls();
        insets(false);
        assertEquals(List.of("keyboardHeight(0)"), NativeGame.calls());

        game(() -> activity.updateEdit(5L, "abc", 3, 3, true, false, 32, true));
        insets(true);
        game(activity::dismissKeyboard);
        // Advancing 200 ms lets the dismissal run before the insets report the keyboard as closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        NativeGame.calls();
        insets(false);
        assertEquals("the app's own dismissal keeps the edit", List.of("keyboardHeight(0)"), NativeGame.calls());
    }

    private int answer(int style, int button) throws Exception {
        // showNativeDialog blocks its caller until the dialog is answered, so it runs on a worker
        // thread and the result is read from the FutureTask.
        FutureTask<Integer> call = new FutureTask<>(() -> activity.showNativeDialog("Sure?", "Game", style));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new Thread(call).start();
        AlertDialog shown;
        // Polls until a dialog newer than the one seen before appears, idling the main looper so
        // the posted dialog gets built.
        while ((shown = ShadowAlertDialog.getLatestAlertDialog()) == before) {
            Thread.sleep(5);
            idle();
        }
        // Button 0 means no button is pressed. Pausing the activity is expected to end the dialog
        // with result 0.
        if (button == 0) app.pause();
        else shown.getButton(button).performClick();
        idle();
        // The 5-second limit turns a dialog that never returns into a TimeoutException instead of
        // a hung test.
        return call.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void dialogReturnsThePressedButtonOrZeroWhenPaused() throws Exception {
        // With style 4, positive gives 6 and negative gives 7. With style 1, neutral gives 2.
        // Pausing gives 0 whatever the style.
        assertEquals(6, answer(4, AlertDialog.BUTTON_POSITIVE));
        assertEquals(7, answer(4, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, answer(1, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(0, answer(0, 0));
    }

    @Test
    public void readsTheFirstClipOrNothing() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard gives the empty string, and each new primary clip replaces the one
        // read before.
        assertEquals("", activity.readClipboard());
        clipboard.setPrimaryClip(ClipData.newPlainText("first", "one"));
        assertEquals("one", activity.readClipboard());
        clipboard.setPrimaryClip(ClipData.newPlainText("second", "two"));
        assertEquals("two", activity.readClipboard());
    }

    @Test
    public void opensALinkOnlyWhenSomethingHandlesIt() {
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent. So openUri must report false while no handler
        // exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(activity.openUri("https://example.org/news"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registering a resolver for this exact VIEW intent lets the start succeed. The started
        // intent is then checked for the same action and URI.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(activity.openUri("https://example.org/news"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }
}
