/*
 * Drives the remote keyboard through MainActivity against a HostPeer and checks the exact lines
 * the app sends for IME edits, keys, text, clicks and shortcuts. Each test starts with open, which
 * builds the activity, opens the keyboard and reports the IME as shown. toComputer then reports it
 * hidden again after switching to a computer panel. Views are found by their visible text or
 * content description. Each tap idles the main looper, so posted work reaches the socket before
 * peer.expect reads the queue.
 */
package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeyboardTest {
    /**
     * Created by the first open of a test and kept by later opens, so a restarted activity
     * connects to the same peer and queue.
     */
    private HostPeer peer;
    private ActivityController<MainActivity> controller;
    private RemoteKeyboard keyboard;

    @After
    public void end() throws Exception {
        // The activity is ended before the peer's server closes; either may be null if the test
        // failed early.
        if (controller != null) controller.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app against a host on platform, opens the keyboard and lets the IME show. */
    private void open(String platform, boolean layoutText) throws Exception {
        // Reusing the peer lets a second open act as an app restart against the same host.
        if (peer == null) peer = new HostPeer(platform);
        // Ends the previous activity before a new one is built.
        if (controller != null) controller.pause().stop().destroy();
        controller = peer.start(new Intent().putExtra("layout_text", layoutText));
        keyboard = AppTest.find(controller.get().getWindow().getDecorView(),
                RemoteKeyboard.class);
        keyboard.open();
        idle();
        // MainActivity's insets listener reports the IME, as the window would.
        keyboard.updateInsets(150, true, 0);
        idle();
    }

    /** Taps a toolbar button that leaves the system keyboard, and lets the IME hide. */
    private void toComputer(String button) {
        view(button).performClick();
        idle();
        // Zero height with the IME flag false stands for the IME having hidden.
        keyboard.updateInsets(0, false, 0);
        idle();
    }

    /** The shown view whose text or description is label. */
    private View view(String label) {
        View found = find(keyboard, label);
        assertNotNull(label, found);
        return found;
    }

    /**
     * Depth-first and in child order, so the first match wins; a view that is not VISIBLE hides
     * its whole subtree. String.valueOf turns a missing description into "null", which matches no
     * label used here.
     */
    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        return null;
    }

    private void tap(String... labels) {
        // Idling after each tap keeps the sends in tap order.
        for (String label : labels) {
            view(label).performClick();
            idle();
        }
    }

    @Test
    public void imeChangesReachTheHostAsEditsAndKeys() throws Exception {
        open("Windows 11", true);
        InputConnection input = keyboard.editor.onCreateInputConnection(new EditorInfo());
        input.setComposingText("ni", 1);
        input.setComposingText("你", 1);
        // Each edit line holds the count of characters to remove, then the text to insert:
        // replacing the composition "ni" with "你" removes 2 and inserts one character.
        peer.expect("edit 0 \"ni\"", "edit 2 \"你\"");

        // A pinned shortcut would land inside the composition, so it is refused.
        tap("Copy");
        assertEquals("Pick a word or cancel the composition first",
                ShadowToast.getTextOfLatestToast());
        peer.quiet();

        input.commitText("你好", 1);
        input.deleteSurroundingText(1, 0);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Committing "你好" replaces the one-character composition, deleting one character sends
        // edit 1 "", Enter goes as a key 13 pair, and the A key goes as an inserted "a".
        peer.expect("edit 1 \"你好\"", "edit 1 \"\"", "key 13 down", "key 13 up", "edit 0 \"a\"");

        // Committed text ends the composition, so the shortcut goes now.
        tap("Copy");
        // The same chord that Ctrl then c sends in a later test.
        peer.expect("key 17 down", "key 67 down", "key 67 up", "key 17 up");
    }

    /** A finger at the middle of the desktop, down then up within a tap's time. */
    private void tapDesktop() {
        GamePadView pad = AppTest.find(keyboard.getRootView(), GamePadView.class);
        // On a 400×800 pad this gives x = 200 and y = 200, which the host receives as click 0.5000
        // 0.2500, a fraction of the pad's size.
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 4f;
        AppTest.finger(pad.getChildAt(0), MotionEvent.ACTION_DOWN, 0, x, y);
        AppTest.finger(pad.getChildAt(0), MotionEvent.ACTION_UP, 100, x, y);
    }

    @Test
    public void aDesktopTapEndsTheCompositionAndBackClosesThePanelFirst() throws Exception {
        open("Windows 11", true);
        InputConnection input = keyboard.editor.onCreateInputConnection(new EditorInfo());
        input.setComposingText("ni", 1);
        tapDesktop();
        // A fresh connection after the tap: its composition inserts with a count of 0 and does not
        // replace "ni".
        input = keyboard.editor.onCreateInputConnection(new EditorInfo());
        input.setComposingText("你", 1);
        peer.expect("edit 0 \"ni\"", "click 0.5000 0.2500", "edit 0 \"你\"");

        // A pending composition would keep the panel on the system keyboard.
        input.finishComposingText();
        toComputer("PC keyboard");
        MainActivity activity = controller.get();
        // The first Back only closes the keyboard panel; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(keyboard.isOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void computerKeysSendTextOrChordsWithOneShotModifiers() throws Exception {
        open("Windows 11", true);
        toComputer("PC keyboard");
        // Ctrl applies to one key only: the first c goes as a chord and the second as plain text.
        tap("q", "Ctrl", "c", "c");
        peer.expect("text \"q\"", "key 17 down", "key 67 down", "key 67 up", "key 17 up",
                "text \"c\"");

        TextView q = (TextView) view("q"), one = (TextView) view("1");
        // Shift relabels the keys until one of them is used, then they revert.
        tap("Shift");
        assertEquals("Q", q.getText().toString());
        assertEquals("!", one.getText().toString());
        tap("Q");
        peer.expect("text \"Q\"");
        assertEquals("q", q.getText().toString());

        // A rotation keeps the session, the open keyboard and the host's connection.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(keyboard.isOpen() && keyboard.isComputer());
        tap("q");
        peer.expect("text \"q\"");

        // Holding ⌫ sends it at once, after 400 ms, then every 60 ms until it is let go.
        View back = view("Backspace");
        // The press sends one pair at once, a second at 400 ms and a third at 460 ms; the release
        // at 460 ms and the 500 ms idle after it must add nothing.
        long now = SystemClock.uptimeMillis();
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        back.dispatchTouchEvent(MotionEvent.obtain(now, now + 460, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        peer.expect("key 8 down", "key 8 up", "key 8 down", "key 8 up", "key 8 down", "key 8 up");
        peer.quiet();
    }

    @Test
    public void withoutLayoutTextCharactersGoAsTheirKeys() throws Exception {
        open("Windows 11", false);
        toComputer("PC keyboard");
        // Without layout_text, q goes as key 81 and "/" from the symbol panel as key 191, each as
        // a down and up pair rather than a text line.
        tap("q", "Symbols", "/");
        peer.expect("key 81 down", "key 81 up", "key 191 down", "key 191 up");
    }

    @Test
    public void panelShortcutsSendTheirChordOrTheSecureAttentionSequence() throws Exception {
        open("Windows 11", true);
        toComputer("More shortcuts");
        ((View) view("Switch window").getParent()).performClick();
        ((View) view("Security options").getParent()).performClick();
        // Switch window sends a chord around key 9, and Security options sends a single sas line.
        peer.expect("key 18 down", "key 9 down", "key 9 up", "key 18 up", "sas");
    }

    @Test
    public void aPinnedShortcutStaysInTheStripAfterARestart() throws Exception {
        open("Windows 11", true);
        toComputer("More shortcuts");
        ((View) view("Lock").getParent()).performLongClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        // Picking the dialog's first item must pin Lock, as the checks after the restart show.
        shadowOf(dialog).clickOnItem(0);
        idle();

        // Rebuilds the activity against the same peer.
        open("Windows 11", true);
        // Strip entries are described as the shortcut's name and its chord; Copy is present as
        // well.
        assertNotNull(find(keyboard, "Lock, Win+L"));
        assertNotNull(find(keyboard, "Copy, Ctrl+C"));
    }

    @Test
    public void aMacHostShowsCommandAndOption() throws Exception {
        open("Mac OS X", true);
        toComputer("PC keyboard");
        view("⌘");
        view("⌥");
        // Start is a Windows key.
        assertNull(find(keyboard, "Win"));
        tap("More shortcuts");
        // The shortcut panel shows the chord with the Command sign for this platform.
        view("⌘C");
    }
}
