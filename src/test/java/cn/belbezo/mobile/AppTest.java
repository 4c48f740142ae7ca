/*
 * Robolectric tests of the launched MainActivity: the session bar and game pad, how the remote
 * keyboard reacts to IME window insets, English-or-literal translation through L10n, and resource
 * ids against R. find and finger are helpers that the other test classes reuse, and launch starts
 * the activity with an explicit intent and no extras. Most steps idle the main looper after a
 * click or an inset dispatch so that posted work has run before anything is asserted.
 */
package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Depth-first, pre-order search: it returns view itself when it matches, else the first match
     * among its children in child order, else null. Because the view is checked before its
     * children, a match higher up wins over one nested inside it.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        return null;
    }

    /** One finger (pointer 0) event at x, y in pixels on surface, then the main thread's work. */
    static void finger(View surface, int action, long time, float x, float y) {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.id = 0; finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
        point.x = x; point.y = y;
        // obtain's trailing arguments are meta state, button state, x and y precision, device id,
        // edge flags, source and flags; time becomes the event time while the down time stays 0.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 1,
                new MotionEvent.PointerProperties[]{finger}, new MotionEvent.PointerCoords[]{point},
                0, 0, 1, 1, 0, 0, 0, 0));
        // Idling runs whatever the dispatch posted, such as click handlers or session sends,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity started as the launcher starts it, with no host. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    @Test
    public void startShowsPadAndBarWhoseButtonsOpenKeyboardAndEditor() {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        GamePadView pad = find(root, GamePadView.class);
        SessionControls bar = find(root, SessionControls.class);
        RemoteKeyboard keyboard = find(root, RemoteKeyboard.class);
        assertTrue(pad.isShown() && bar.isShown());
        assertFalse(keyboard.isShown());

        // The bar's first child toggles the keyboard and its second starts editing, in the order
        // SessionControls adds them.
        TextView keys = (TextView) bar.getChildAt(0), edit = (TextView) bar.getChildAt(1);
        assertEquals("Game keys", edit.getText().toString());
        keys.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isOpen() && keyboard.isShown());
        // The video and the pad give the keyboard its room.
        assertEquals(root.findViewById(android.R.id.content).getHeight() - keyboard.getHeight(),
                pad.getHeight());
        keys.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isOpen() || keyboard.isShown());

        // The pad's second child is the editing toolbar; it stays hidden until editing starts and
        // then shows ✓ as its first entry.
        View tools = pad.getChildAt(1);
        assertFalse(tools.isShown());
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tools.isShown());
        assertEquals("✓", ((TextView) ((ViewGroup) tools).getChildAt(0)).getText().toString());
    }

    @Test
    public void imeInsetsPlaceTheKeyboardAndSizeTheComputerKeyboard() {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        RemoteKeyboard keyboard = find(root, RemoteKeyboard.class);
        keyboard.open();
        shadowOf(Looper.getMainLooper()).idle();
        // Integer division: a 900 px display gives ime 300 and nav 75, so the keyboard should end
        // 225 px above the content's bottom.
        int ime = keyboard.getResources().getDisplayMetrics().heightPixels / 3, nav = ime / 4;
        // The IME's inset covers the navigation bar, above which the content already ends.
        WindowInsets shown = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, nav))
                .setVisible(WindowInsets.Type.ime(), true).build();
        root.dispatchApplyWindowInsets(shown);
        shadowOf(Looper.getMainLooper()).idle();
        View content = root.findViewById(android.R.id.content);
        assertEquals(content.getHeight() - (ime - nav), keyboard.getBottom());

        // The computer keyboard takes the IME's measured height below its 44 dp strip.
        find(keyboard, TextView.class).performClick();
        // With the IME gone only the navigation bar inset remains, yet the computer keyboard must
        // keep the IME's last height.
        WindowInsets hidden = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, nav))
                .setVisible(WindowInsets.Type.ime(), false).build();
        root.dispatchApplyWindowInsets(hidden);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isComputer());
        assertEquals(content.getHeight(), keyboard.getBottom());
        // With the 900 px example the keyboard is 44 dp plus 225 px tall.
        assertEquals(new MobileUi(activity).dp(44) + ime - nav, keyboard.getHeight());

        // Back on the system keyboard, the panel closes with the IME.
        find(keyboard, TextView.class).performClick();
        // No idle follows these two dispatches, so the close must happen directly as the insets go
        // from shown to hidden.
        root.dispatchApplyWindowInsets(shown);
        root.dispatchApplyWindowInsets(hidden);
        assertFalse(keyboard.isOpen());
    }

    @Test
    public void trShowsEnglishOrTheLiteral() {
        // init must run before tr so that it reads this configuration; with no qualifier the test
        // expects English.
        L10n.init(RuntimeEnvironment.getApplication());
        assertEquals("Backspace", L10n.tr("退格"));
        // A literal without a resource is shown as written.
        assertEquals("Ctrl", L10n.tr("Ctrl"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void trShowsTheLiteralOnChineseDevices() {
        L10n.init(RuntimeEnvironment.getApplication());
        assertEquals("退格", L10n.tr("退格"));
    }

    @Test
    public void shippedResourcesKeepTheIdsOfRJava() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int shipped = 0;
        // Walks every nested R class and every field in it; getIdentifier returns 0 for a name the
        // packaged resources lack, and those fields are skipped.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields()) {
                int id = context.getResources().getIdentifier(field.getName(),
                        type.getSimpleName(), context.getPackageName());
                if (id == 0) continue;
                assertEquals(field.getName(), field.getInt(null), id);
                shipped++;
            }
        // The total fixes how many R fields resolve, so adding or removing a resource means
        // changing this number.
        assertEquals(37, shipped);
    }
}
