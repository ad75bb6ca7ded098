/*
 * Hosts the native game activity and connects it to Android text input, dialogs, the clipboard,
 * links and saved account bytes. Native code drives a hidden one-pixel EditText through
 * updateEdit, which posts applyEdit to the UI thread. Every text or selection change flows back
 * through publishEdit to the native edit call as code-point offsets, while a top popup mirrors the
 * text in CaretView previews for a main field and an optional whisper field. Keyboard visibility
 * comes from window insets, or from the visible frame before API 30, and is reported as a height;
 * a keyboard closed by the system cancels an edit that was not entered. Only the first instance in
 * a process runs, destroying it ends the process, and account bytes are kept encrypted by
 * AccountVault.
 */
package com.dalrilio.mus6;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class NativeMainActivity extends android.app.NativeActivity {
    /**
     * Process-wide claim. The first instance to set it owns the native main. It is never reset,
     * because the owner kills the process when it is destroyed.
     */
    private static final AtomicBoolean mainOwner = new AtomicBoolean();
    private boolean ownsNativeMain;
    private AccountVault accounts;
    private EditText ime;
    private CharsetEncoder ansi;
    /**
     * Native edit handles, where zero means none. editIntent counts keyboard requests so a delayed
     * dismissal can tell whether a newer request came in. switchingTo holds the edit that a
     * chat-field tap asked native code to focus.
     */
    private long focused, editIntent, switchingTo, chatPartner;
    /**
     * 0 when no chat pair is shown, 1 for the main field, 2 for the whisper field. It decides
     * which preview mirrors the live editor.
     */
    private int chatRole;
    private LinearLayout inputBar;
    private PopupWindow inputPopup;
    private View chatDivider;
    private CaretView inputPreview, whisperPreview;
    private String partnerText = "";
    private AlertDialog dialog;
    /**
     * updating stops publishEdit while text is set by the app. entered marks that the current edit
     * was submitted, so a system keyboard close does not cancel it.
     */
    private boolean nativeLoginEditor, updating, keyboardWasVisible, entered;
    /**
     * Latch of the dialog that is blocking showNativeDialog, so onPause can release it.
     */
    private volatile CountDownLatch dialogWait;
    private final KeyboardSession keyboard = new KeyboardSession();

    static { System.loadLibrary("mu_native_game"); }

    /**
     * Hops to the UI thread, waits 120 ms, and dismisses only if no showKeyboard update has raised
     * editIntent in the meantime. A dismissal that races a new edit request is dropped.
     */
    public void dismissKeyboard() {
        runOnUiThread(() -> {
            final long atIntent = editIntent;
            if (ime != null) ime.postDelayed(() -> { if (editIntent == atIntent) dismissInput(); }, 120L);
        });
    }

    /**
     * Converts dp to pixels, rounded. For example, 8 dp at density 2.0 gives 16 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable inputBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xf2211b14);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), 0xffbba16b);
        return drawable;
    }

    private void refreshPreview() {
        if (inputPreview == null || ime == null) return;
        // The active preview shows the live editor text with its caret or selection. The other one
        // shows partnerText with no caret, and only while a chat pair is up.
        CaretView active = chatRole == 2 ? whisperPreview : inputPreview;
        CaretView silent = chatRole == 2 ? inputPreview : whisperPreview;
        SpannableString text = new SpannableString(ime.getText().toString());
        // Clamped to zero and to the text length, because the selection can be -1 when there is
        // none.
        int start = Math.max(0, Math.min(ime.getSelectionStart(), text.length()));
        int end = Math.max(0, Math.min(ime.getSelectionEnd(), text.length()));
        // Example: with "hello" and selection 1..3, "el" is highlighted and the caret is hidden
        // (-1). With both ends at 5, the caret is drawn after the last character.
        if (start != end) text.setSpan(new BackgroundColorSpan(0x886985ae), Math.min(start, end), Math.max(start, end), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        active.setText(text);
        active.setCaret(start == end ? end : -1);
        if (chatRole != 0) { silent.setText(partnerText); silent.setCaret(-1); }
    }

    private void tapField(int role, TextView view, MotionEvent event) {
        if (chatRole != 0 && chatRole != role) {
            // Tapping the other chat field moves native focus to the partner edit.
            if (chatPartner != 0) {
                // Publishing first gives native code the current text before focus moves.
                // switchingTo lets applyEdit delay the hide that the old edit may send.
                publishEdit();
                switchingTo = chatPartner;
                focusEdit(chatPartner);
            }
            return;
        }
        // The tap is mapped to a character offset only once the preview has a layout. It is
        // clamped to the editor length because the preview and the editor can briefly differ.
        if (view.getLayout() != null) {
            ime.setSelection(Math.min(ime.length(),
                    view.getOffsetForPosition(event.getX(), event.getY())));
        }
        showInput();
    }

    private void showInput() {
        // There is nothing to show until ensureInput has run and an edit is focused.
        if (ime == null || focused == 0) return;
        keyboard.requested = true;
        ime.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(ime, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Explicit app-owned dismissal. The focused edit and its text are kept. */
    private void dismissInput() {
        // The popup and soft keyboard close, but focused and the editor text stay, so a later tap
        // or showInput reopens the same edit.
        publishEdit();
        keyboard.dismiss();
        if (inputPopup != null) inputPopup.dismiss();
        android.util.Log.i("MuInput", "keyboard_dismiss preserved_text=true");
        if (ime != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(ime.getWindowToken(), 0);
    }

    private void ensureInput() {
        // Builds the views once. A non-null ime marks this as done, and later calls reuse
        // everything.
        if (ime != null) return;
        inputBar = new LinearLayout(this);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(dp(10), dp(4), dp(4), dp(4));
        inputBar.setBackground(inputBackground());
        ime = new EditText(this) {
            @Override
            protected void onSelectionChanged(int start, int end) {
                super.onSelectionChanged(start, end);
                // Moving only the selection does not fire the TextWatcher, so selection changes
                // are published here as well.
                publishEdit();
            }
            @Override
            public boolean onKeyPreIme(int code, KeyEvent event) {
                // Back is consumed only while the app has asked for the keyboard, and it acts on
                // key up, so one press dismisses once. Otherwise Back passes through.
                if (code == KeyEvent.KEYCODE_BACK && keyboard.requested) {
                    if (event.getAction() == KeyEvent.ACTION_UP) dismissInput();
                    return true;
                }
                return super.onKeyPreIme(code, event);
            }
        };
        ime.setSingleLine(true);
        // The framework never restores the text; it always comes from native code through
        // applyEdit.
        ime.setSaveEnabled(false);
        ime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ime.setTextColor(0xffffebc7);
        ime.setBackgroundColor(Color.TRANSPARENT);
        ime.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // A 1x1, nearly transparent editor that holds the real IME focus.
        ime.setAlpha(0.02f);
        // Added as a 1x1 content view, so it can take focus and an input connection while drawing
        // nothing that can be seen.
        addContentView(ime, new ViewGroup.LayoutParams(1, 1));
        // The encoder drives the chatCharacters filter. If the charset is missing, ansi stays null
        // and the filter accepts every character.
        try { ansi = Charset.forName("windows-1252").newEncoder(); }
        catch (RuntimeException ignored) { ansi = null; }
        inputPreview = new CaretView(this);
        inputPreview.setSingleLine(true);
        inputPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputPreview.setTextColor(0xffffebc7);
        inputPreview.setGravity(Gravity.CENTER_VERTICAL);
        // Touches are always consumed, and only ACTION_UP acts, so each tap gives one tapField
        // call.
        inputPreview.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) tapField(1, inputPreview, event);
            return true;
        });
        // Width 0 with weight 1 lets the main preview take all the space left after the divider
        // and the fixed 150 dp whisper field.
        inputBar.addView(inputPreview, new LinearLayout.LayoutParams(
                0, dp(48), 1f));
        chatDivider = new View(this);
        chatDivider.setBackgroundColor(0x88bba16b);
        whisperPreview = new CaretView(this);
        whisperPreview.setSingleLine(true);
        whisperPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        whisperPreview.setTextColor(0xffffebc7);
        whisperPreview.setGravity(Gravity.CENTER_VERTICAL);
        whisperPreview.setPadding(dp(10), 0, dp(6), 0);
        whisperPreview.setHint("Whisper"); whisperPreview.setHintTextColor(0xffbda778);
        whisperPreview.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) tapField(2, whisperPreview, event);
            return true;
        });
        inputBar.addView(chatDivider, new LinearLayout.LayoutParams(dp(1), dp(32)));
        inputBar.addView(whisperPreview, new LinearLayout.LayoutParams(dp(150), dp(48)));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The popup width is capped by the screen width. Example: 720 px wide at density 2 gives
        // min(1080, 720 - 48) = 672 px.
        inputPopup = new PopupWindow(inputBar, Math.min(dp(540),
                metrics.widthPixels - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        inputPopup.setTouchable(true);
        inputPopup.setOutsideTouchable(false);
        inputPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Neither the popup nor the window resizes for the keyboard. The game learns the overlap
        // through keyboardHeight instead.
        inputPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        ime.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { publishEdit(); }
        });
        // Done publishes the text, sets entered and calls native enter, so the keyboard close that
        // follows does not cancel the edit. It then dismisses and keeps the text.
        ime.setOnEditorActionListener((v, actionId, event) -> {
            publishEdit();
            if (focused != 0) { entered = true; enter(focused); }
            dismissInput();
            return true;
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before API 30 the keyboard height is inferred from the visible
            // display frame of the decor view.
            View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                // The keyboard height is the root height minus the bottom of the visible frame.
                // Gaps of 100 dp or less count as no keyboard and are reported as 0.
                int full = Math.max(0, decorView.getRootView().getHeight() - visible.bottom);
                boolean visibleKeyboard = full > dp(100);
                keyboardHeight(visibleKeyboard ? full : 0);
                // Only a change from visible to hidden while the editor has focus counts as a
                // system close. keyboardWasVisible is shared with the insets path below.
                if (keyboardWasVisible && !visibleKeyboard && ime.hasFocus()) keyboardClosed();
                keyboardWasVisible = visibleKeyboard;
            });
        }
        getWindow().getDecorView().setOnApplyWindowInsetsListener((View root,
                WindowInsets insets) -> {
            // From API 30 the insets give the IME height directly. Earlier versions rely on the
            // layout listener above, and the insets are always passed back unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                int bottom = visible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                keyboardHeight(bottom);
                if (keyboardWasVisible && !visible && ime.hasFocus()) keyboardClosed();
                keyboardWasVisible = visible;
            }
            return insets;
        });
    }

    private void keyboardClosed() {
        // dismissInput clears the request before it hides the keyboard, so only a close while the
        // keyboard is still requested came from the system: cancel the edit unless it was entered.
        if (!keyboard.requested) return;
        keyboard.dismiss();
        if (focused != 0 && !entered) cancelEdit(focused);
    }

    /**
     * Implemented in the loaded library. selection and base are code-point indices into text, not
     * UTF-16 offsets.
     */
    private static native void edit(long token, String text, int selection, int base);
    private static native void enter(long token);
    private static native void cancelEdit(long token);
    private static native void keyboardHeight(int height);
    private static native void focusEdit(long token);

    @Override
    public void onCreate(android.os.Bundle state) {
        // The claim happens before super.onCreate. A later instance still calls super, then
        // finishes at once without touching the window.
        ownsNativeMain = mainOwner.compareAndSet(false, true);
        super.onCreate(state);
        if (!ownsNativeMain) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keyboard overlays the game instead of resizing it; its height is reported through
        // keyboardHeight.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Overload with no chat pair: role 0, partner 0 and an empty partner name.
     */
    public void updateEdit(long token, String text, int selection, int base, boolean show,
            boolean password, int maxCharacters, boolean showKeyboard,
            boolean nativeLogin) {
        updateEdit(token, text, selection, base, show, password, maxCharacters,
                showKeyboard, nativeLogin, 0, 0, "");
    }

    /**
     * Overload for a non-login editor.
     */
    public void updateEdit(long token, String text, int selection, int base, boolean show,
            boolean password, int maxCharacters, boolean showKeyboard) {
        updateEdit(token, text, selection, base, show, password, maxCharacters,
                showKeyboard, false);
    }

    public void updateEdit(long token, String text, int selection, int base, boolean show,
            boolean password, int maxCharacters, boolean showKeyboard, boolean nativeLogin,
            int role, long partner, String partnerName) {
        // applyEdit touches the IME view; it must run on the UI thread.
        runOnUiThread(() -> applyEdit(show, token, nativeLogin, showKeyboard, role,
                partner, partnerName, password, maxCharacters, text, selection, base));
    }

    void applyEdit(boolean show, long token, boolean nativeLogin, boolean showKeyboard,
            int role, long partner, String partnerName, boolean password,
            int maxCharacters, String text, int selection, int base) {
        if (isFinishing()) return;
        if (!show) {
            // A hide for any edit other than the focused one is ignored, so a late hide from a
            // previous field cannot close the current one.
            if (focused != token) return;
            if (switchingTo != 0) {
                // A focus switch is pending; hide only if it has not completed
                // shortly afterwards.
                ime.postDelayed(() -> {
                    // If the switched-to edit arrived within 300 ms, switchingTo was cleared or
                    // focused changed, and this does nothing.
                    if (focused == token && switchingTo != 0) {
                        switchingTo = 0;
                        keyboard.update(token, false, false);
                        hideInput();
                    }
                }, 300L);
                return;
            }
            keyboard.update(token, false, false);
            hideInput();
            return;
        }
        ensureInput();
        nativeLoginEditor = nativeLogin;
        // Each keyboard request raises editIntent, which cancels any pending dismissKeyboard. It
        // also resets entered for the new edit.
        if (showKeyboard) { editIntent += 1L; entered = false; }
        if (token == switchingTo) switchingTo = 0;
        // Login editors never show the chat pair, whatever role is passed.
        chatRole = nativeLogin ? 0 : role;
        chatPartner = chatRole != 0 ? partner : 0L;
        partnerText = partnerName == null ? "" : partnerName;
        whisperPreview.setVisibility(chatRole != 0 ? View.VISIBLE : View.GONE);
        chatDivider.setVisibility(chatRole != 0 ? View.VISIBLE : View.GONE);
        // When the returned flag is true, showInput is scheduled once the text and selection are
        // in place.
        boolean showRequested = keyboard.update(token, true, showKeyboard);
        android.util.Log.i("MuInput", "editor_sync request_keyboard=" + showKeyboard + " requested=" + keyboard.requested);
        // Held for the whole sync, so listeners that fire from setFilters, setText or setSelection
        // do not echo values back to native code. finally clears it even if a call throws.
        updating = true;
        try {
            focused = token;
            int type = InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            if (password) {
                type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            if (ime.getInputType() != type) ime.setInputType(type);
            ime.setHint(password ? "Password" : "Type here");
            inputPreview.setHint(password ? "Password" : "Type here");
            inputPreview.setHintTextColor(0xffbda778);
            // Math.max makes a zero or negative limit allow one character. Chat fields first drop
            // characters the encoder rejects, then apply the length cap.
            InputFilter capacity = new InputFilter.LengthFilter(
                    Math.max(1, maxCharacters));
            ime.setFilters(chatRole != 0
                    ? new InputFilter[] { chatCharacters, capacity }
                    : new InputFilter[] { capacity });
            String current = ime.getText().toString();
            // Text is replaced only when it differs, so an unchanged update leaves the editor
            // content alone.
            if (!current.equals(text)) ime.setText(text);
            // Native positions are code points, clamped to [0, count] and then turned into char
            // offsets. Example: "a😀b" has 3 code points in 4 chars, so selection 2 becomes offset
            // 3.
            int maximum = ime.getText().toString().codePointCount(0, ime.length());
            int start = ime.getText().toString().offsetByCodePoints(0,
                    Math.max(0, Math.min(selection, maximum)));
            int end = ime.getText().toString().offsetByCodePoints(0,
                    Math.max(0, Math.min(base, maximum)));
            ime.setSelection(start, end);
            inputPreview.setVisibility(nativeLogin ? View.GONE : View.VISIBLE);
            refreshPreview();
            // The popup shows only when the keyboard was requested and the editor is not a login
            // editor. Otherwise the bar is hidden. showAtLocation runs only if the popup is not
            // already up.
            if (nativeLogin || !keyboard.requested) {
                inputBar.setVisibility(View.GONE); inputPopup.dismiss();
            } else {
                inputBar.setVisibility(View.VISIBLE);
                if (!inputPopup.isShowing()) {
                    inputPopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            0, dp(8));
                }
            }
            // Show the keyboard once the new text and selection are in place.
            if (showRequested) ime.post(() -> { if (focused == token && keyboard.requested) showInput(); });
        } finally {
            updating = false;
        }
    }

    /**
     * The preview refreshes even while updating, so it also follows text the app sets itself.
     */
    private void publishEdit() {
        refreshPreview();
        if (updating || focused == 0 || ime == null) return;
        String value = ime.getText().toString();
        int start = Math.max(0, Math.min(ime.getSelectionStart(), value.length()));
        int end = Math.max(0, Math.min(ime.getSelectionEnd(), value.length()));
        // Char offsets are turned into code-point counts, the reverse of applyEdit. In "a😀b" a
        // caret at char 3 is sent as 2.
        edit(focused, value,
                value.codePointCount(0, start), value.codePointCount(0, end));
    }

    private void hideInput() {
        keyboardHeight(0);
        // Clears every edit handle and the chat state. After this, hide requests for any token no
        // longer match focused.
        keyboard.handle = focused = switchingTo = chatPartner = 0L;
        chatRole = 0;
        keyboard.dismiss();
        if (ime != null) {
            inputPreview.setCaret(-1);
            whisperPreview.setCaret(-1);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(ime.getWindowToken(), 0);
            inputBar.setVisibility(View.GONE);
            inputPopup.dismiss();
            // Guarded by updating so clearing the text is not published as an edit.
            updating = true; ime.setText(""); updating = false;
        }
    }

    /**
     * Blocks the caller until a button is pressed or onPause runs, then returns 0 if no choice was
     * made. It must not be called on the UI thread, because runOnUiThread would build the dialog
     * inline and await would then block the thread that the buttons need.
     */
    public int showNativeDialog(String message, String caption, int style) {
        AtomicInteger choice = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        dialogWait = done;
        runOnUiThread(() -> {
            if (isFinishing()) { done.countDown(); return; }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(caption)
                    .setMessage(message)
                    .setCancelable(false);
            // The low four bits pick the buttons. 3 or 4 gives Sí (6) and No (7); anything else
            // gives OK (1). 1 or 3 also adds Cancel (2), so style 3 shows Sí, No and Cancel.
            int buttons = style & 0x0000000f;
            if (buttons == 4 || buttons == 3) {
                builder.setPositiveButton("S\u00ed", (d, w) -> { choice.set(6); done.countDown(); });
                builder.setNegativeButton("No", (d, w) -> { choice.set(7); done.countDown(); });
            } else {
                builder.setPositiveButton("OK", (d, w) -> { choice.set(1); done.countDown(); });
            }
            if (buttons == 1 || buttons == 3) builder.setNeutralButton("Cancel", (d, w) -> { choice.set(2); done.countDown(); });
            dialog = builder.create();
            dialog.show();
        });
        // On interrupt the flag is restored and the current choice is returned, which is 0 if none
        // was made.
        try { done.await(); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        dialogWait = null;
        return choice.get();
    }

    /**
     * By the InputFilter contract, returning null keeps the input as typed. out is created only at
     * the first rejected char, with the accepted prefix copied in. Example: "a中b" becomes "ab".
     */
    private final InputFilter chatCharacters = (source, start, end, target, targetStart,
            targetEnd) -> {
        StringBuilder out = null;
        for (int index = start; index < end; index++) {
            char character = source.charAt(index);
            boolean accepted = ansi == null || ansi.canEncode(character);
            if (!accepted && out == null) out = new StringBuilder(source.subSequence(start, index));
            else if (accepted && out != null) out.append(character);
        }
        return out;
    };

    /**
     * Synchronized lazy creation, so concurrent load and save calls share one vault.
     */
    private synchronized AccountVault accounts() {
        if (accounts == null) accounts = new AccountVault(this, "accounts_v1");
        return accounts;
    }
    public byte[] loadAccounts() { return accounts().load(); }
    public boolean saveAccounts(byte[] account) { return accounts().save(account); }

    /**
     * Returns an empty string when there is no clip, no item, or no text. Only the first item is
     * read.
     */
    public String readClipboard() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? "" : text.toString();
    }

    /**
     * Returns false when no activity handles the URI or starting it is refused.
     */
    public boolean openUri(String value) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            return true;
        } catch (android.content.ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Pausing drops the edit state and the keyboard. Dismissing the dialog and releasing its
        // latch lets a blocked showNativeDialog return 0.
        hideInput();
        if (dialog != null) dialog.dismiss();
        if (dialogWait != null) dialogWait.countDown();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        android.util.Log.i("MuNativeMain", "activity_destroy changing_configurations=" + isChangingConfigurations() + " finishing=" + isFinishing() + " owns=" + ownsNativeMain);
        super.onDestroy();
        // Only the instance that owns the native main ends the process.
        if (ownsNativeMain) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A TextView that draws its own blinking caret and scrolls sideways to keep it in view,
     * because the real focus stays on the hidden editor.
     */
    static final class CaretView extends TextView {
        private final Paint paint = new Paint();
        /**
         * Char offset into the text; -1 hides the caret and stops the blinking.
         */
        private int caret = -1;
        private boolean shown = true;
        /**
         * Toggles visibility every 530 ms and posts itself again until setCaret removes it.
         */
        private final Runnable blink = new Runnable() {
            public void run() {
                shown = !shown;
                invalidate();
                postDelayed(this, 530L);
            }
        };

        CaretView(Context context) {
            super(context);
            paint.setColor(0xffffebc7);
            paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2f);
        }
        /**
         * Each call restarts with the caret shown, so it never blinks out right after a move.
         */
        void setCaret(int offset) {
            caret = offset; shown = true;
            removeCallbacks(blink);
            if (offset >= 0) postDelayed(blink, 530L);
            invalidate();
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            android.text.Layout layout = getLayout();
            float x = -1f;
            if (layout != null && caret >= 0) {
                x = layout.getPrimaryHorizontal(
                        Math.min(caret, getText().length()));
            }

            // Example at density 1: width 200, margin 6, scroll 0, x 250. Since 250 > 194, scroll
            // becomes 56, and on the next pass 250 - 56 = 194 fits.
            if (x >= 0f) {
                int viewportWidth = getWidth() - getCompoundPaddingLeft()
                        - getCompoundPaddingRight();
                int margin = Math.round(getResources()
                        .getDisplayMetrics().density * 6f);
                int scroll = getScrollX();
                if (x - scroll > viewportWidth - margin) {
                    scroll = Math.round(x - viewportWidth + margin);
                } else if (x < scroll + margin) {
                    scroll = Math.round(Math.max(0f, x - margin));
                }
                // A zero-width view, before layout, never scrolls.
                if (viewportWidth > 0 && scroll != getScrollX()) {
                    scrollTo(scroll, 0);
                    // Paint the moved viewport before drawing the caret so the
                    // caret never appears at the old scroll position.
                    invalidate();
                    return;
                }
            }

            super.onDraw(canvas);
            if (x < 0f || !shown) return;

            // Layout x leaves out padding, so the left compound padding is added. The line spans
            // 84% of the line height, centred vertically.
            x += getCompoundPaddingLeft();
            float line = (layout.getLineBottom(0) - layout.getLineTop(0)) * 0.42f;
            canvas.drawLine(x, getHeight() * 0.5f - line, x, getHeight() * 0.5f + line, paint);
        }
    }

    /**
     * Keeps one fixed-size byte record encrypted with AES-GCM under an Android Keystore key. The
     * file holds a version byte, an IV length byte, the IV, then ciphertext with its tag. A
     * 92-byte record gives 2 + 12 + 92 + 16 = 122 bytes.
     */
    static final class AccountVault {
        private static final int VERSION = 1;
        private static final int IV = 12;
        private static final int TAG = 16;
        private static final int PLAINTEXT = 92;
        private final AtomicFile file;
        private final String alias;

        AccountVault(Context context, String name) {
            // The name selects both the file and the key alias.
            if (!name.matches("[a-z0-9_]+"))
                throw new IllegalArgumentException("Invalid vault name");
            // Stored in the no-backup directory, so auto backup leaves the file out.
            file = new AtomicFile(new File(context.getNoBackupFilesDir(), name + ".enc"));
            alias = "mu_accounts_" + name;
        }

        /**
         * Reuses the key under alias or creates it. Because randomized encryption is required, the
         * keystore picks the IV, and save reads it back with getIV.
         */
        private SecretKey key() throws Exception {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            Key existing = keystore.getKey(alias, null);
            if (existing != null) return (SecretKey) existing;
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            return generator.generateKey();
        }

        synchronized byte[] load() {
            // A missing file gives null, the same as an unreadable one.
            if (!file.getBaseFile().exists()) return null;
            try {
                byte[] body = file.readFully();
                // The header is checked before decryption: size from 32 to 1024, version byte 1,
                // IV length 12.
                if (body.length < 32 || body.length > 1024
                        || body[0] != VERSION || (body[1] & 0xff) != IV
                        || body.length < 2 + IV + TAG) return null;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128-bit tag, with the IV read in place from offset 2.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                        TAG * 8, body, 2, IV));
                // doFinal checks the tag, so a changed file or a different key throws and yields
                // null. The plaintext must be exactly 92 bytes.
                byte[] plain = cipher.doFinal(body, 2 + IV, body.length - 2 - IV);
                return plain.length == PLAINTEXT ? plain : null;
            } catch (Exception exception) {
                // Unreadable file or unusable key: treat as nothing saved.
                android.util.Log.w("MuAccounts", "encrypted_read_failed type=" + exception.getClass().getSimpleName());
                return null;
            }
        }

        synchronized boolean save(byte[] plain) {
            // Only exactly 92 bytes are accepted; anything else writes nothing.
            if (plain == null || plain.length != PLAINTEXT) return false;
            FileOutputStream output = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] iv = cipher.getIV();
                byte[] ciphertext = cipher.doFinal(plain);
                // AtomicFile replaces the file only at finishWrite. failWrite throws away a
                // partial write, so the previous file survives.
                output = file.startWrite();
                output.write(VERSION);
                output.write(iv.length);
                output.write(iv);
                output.write(ciphertext);
                file.finishWrite(output);
                // The record is read back through load, which re-enters the lock, and the call
                // returns true only if the decrypted bytes equal the input. The copy is then
                // zeroed.
                byte[] verification = load();
                boolean verified = java.util.Arrays.equals(plain, verification);
                if (verification != null) java.util.Arrays.fill(verification, (byte) 0);
                return verified;
            } catch (Exception exception) {
                if (output != null) file.failWrite(output);
                android.util.Log.w("MuAccounts", "encrypted_write_failed type=" + exception.getClass().getSimpleName());
                return false;
            }
        }

        synchronized void remove() {
            file.delete();
            try {
                KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                keystore.load(null);
                keystore.deleteEntry(alias);
            } catch (Exception ignored) { }
        }
    }
}
