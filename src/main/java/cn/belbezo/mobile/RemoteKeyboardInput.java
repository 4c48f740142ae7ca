package cn.belbezo.mobile;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * The phone IME's input target. It keeps no text of its own: every change the IME makes is
 * mirrored onto the host at its cursor, so the IME always sees an empty field.
 */
final class RemoteKeyboardInput extends View {
    interface Sender {
        /** Replaces removedBefore characters before the host's cursor with insert. */
        boolean edit(int removedBefore, String insert);

        /** Presses and releases one Windows virtual key. */
        void key(int code);
    }

    private final Sender sender;
    private final InputMethodManager manager;
    /** False while the computer keyboard shows, so a stale connection cannot type. */
    private boolean taking;
    /** Length of the composing text already shown on the host, replaced by the next change. */
    private int composing;
    private int batch;

    RemoteKeyboardInput(Context context, Sender sender) {
        super(context);
        this.sender = sender;
        manager = context.getSystemService(InputMethodManager.class);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        if (!taking) {
            return null;
        }

        info.inputType = InputType.TYPE_CLASS_TEXT;
        // A fullscreen extract view would cover the session, and Enter should stay a key.
        info.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new Connection();
    }

    void start() {
        taking = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        manager.restartInput(this);
    }

    void pause() {
        // Focus stays here so the IME can still be shown to measure its height.
        taking = false;
        manager.restartInput(this);
    }

    void stop() {
        taking = false;
        composing = 0;
        batch = 0;
        clearFocus();
    }

    /** Ends the composition and restarts the IME so it forgets the words it was building on. */
    void finishInputContext() {
        composing = 0;
        manager.restartInput(this);
    }

    boolean hasPendingComposition() {
        return composing > 0;
    }

    /** A shortcut must not land inside an IME batch edit, whose remaining calls would follow it. */
    boolean prepareShortcut() {
        if (batch > 0) {
            return false;
        }

        finishInputContext();
        return true;
    }

    // Windows virtual keys of the IME's non-character keys; 0 for the rest.
    private static int virtualKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 46;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 13;
            case KeyEvent.KEYCODE_TAB:
                return 9;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 36;
            case KeyEvent.KEYCODE_MOVE_END:
                return 35;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 34;
            case KeyEvent.KEYCODE_INSERT:
                return 45;
            default:
                return 0;
        }
    }

    // Not a full editor: the base class only supplies defaults for the queries, answered from its
    // empty buffer, and the editing calls below never touch that buffer.
    private final class Connection extends BaseInputConnection {
        Connection() {
            super(RemoteKeyboardInput.this, false);
        }

        private boolean replace(CharSequence text, int length) {
            if (!taking || !sender.edit(composing, text.toString())) {
                return false;
            }

            composing = length;
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return replace(text, text.length());
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return replace(text, 0);
        }

        @Override
        public boolean finishComposingText() {
            composing = 0;
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The host's edit only removes text before its cursor, and the IME never sees text
            // after it, so afterLength has nothing to act on.
            return beforeLength <= 0 || taking && sender.edit(beforeLength, "");
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // The host gets a whole press for each key down; ups carry nothing more.
            if (!taking || event.getAction() != KeyEvent.ACTION_DOWN) {
                return taking;
            }

            int code = virtualKey(event.getKeyCode());
            if (code != 0) {
                sender.key(code);
                return true;
            }

            // Negative values are dead keys (combining accents), which have no text of their own.
            int character = event.getUnicodeChar();
            return character > 0 && sender.edit(0, new String(Character.toChars(character)));
        }

        @Override
        public boolean beginBatchEdit() {
            batch++;
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            batch = Math.max(0, batch - 1);
            return batch > 0;
        }
    }
}
