/*
 * Drives the launched app against a HostPeer built with "Windows 11" and checks the input messages
 * that reach it. The messages are held keys from the stick and buttons, relative moves and clicks
 * in mouse input, and touch contacts in touch input. start launches with the chosen input mode and
 * caches the pad's touch surface and density. Finger points are given in px, while control centres
 * come in dp from GameLayoutTest.shown.
 */
package cn.belbezo.mobile;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game play through the launched app's GamePadView and its real session. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which close()
     * shuts after the test.
     */
    private final HostPeer host = new HostPeer("Windows 11");
    private GamePadView pad;
    private View touch;
    private float density;

    /**
     * The HostPeer field initializer can throw a checked exception, so the constructor has to
     * declare it.
     */
    public GamePlayTest() throws Exception {}

    @After
    public void close() throws Exception {
        host.close();
    }

    private void start(String input) throws Exception {
        MainActivity activity = host.start(new Intent().putExtra("input", input)).get();
        pad = AppTest.find(activity.getWindow().getDecorView(), GamePadView.class);
        touch = pad.getChildAt(0);
        density = pad.getResources().getDisplayMetrics().density;
    }

    /** The control list the pad shows now, centres in dp. */
    private JSONArray controls() throws Exception {
        return GameLayoutTest.shown(pad).getJSONArray("controls");
    }

    private void touch(int action, long time, float x, float y) {
        AppTest.finger(touch, action, time, x, y);
    }

    @Test
    public void stickAndButtonsHoldTheirKeysUntilLiftedOrFocusIsLost() throws Exception {
        start("mouse");
        JSONObject stick = controls().getJSONObject(0), button = controls().getJSONObject(1);
        // Centres are in dp; multiplying by density gives the pixel point to press.
        float x = (float) stick.getDouble("x") * density, y = (float) stick.getDouble("y") * density;
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_MOVE, 10, x - 40 * density, y - 40 * density);
        // A drag 40 dp up and left from the stick's centre holds two keys at once, the first two
        // entries of the default dirs list, and lifting the finger releases both.
        host.expect("key 87 down", "key 65 down");
        touch(MotionEvent.ACTION_UP, 20, x - 40 * density, y - 40 * density);
        host.expect("key 87 up", "key 65 up");

        x = (float) button.getDouble("x") * density; y = (float) button.getDouble("y") * density;
        touch(MotionEvent.ACTION_DOWN, 30, x, y);
        host.expect("key " + button.getInt("key") + " down");
        touch(MotionEvent.ACTION_UP, 40, x, y);
        host.expect("key " + button.getInt("key") + " up");

        touch(MotionEvent.ACTION_DOWN, 50, x, y);
        host.expect("key " + button.getInt("key") + " down");
        // Losing window focus releases a held key even though no finger was lifted.
        pad.getRootView().dispatchWindowFocusChanged(false);
        host.expect("key " + button.getInt("key") + " up");
    }

    @Test
    public void outsideTheControlsDragMovesTheMouseAndATapClicks() throws Exception {
        start("mouse");
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 4f;
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_MOVE, 10, x + 20 * density, y);
        // At this density a 20 dp drag arrives as a move of 40.
        host.expect("move 40 0");
        // Fractions of a pixel carry over, so a slow drag still moves the mouse.
        touch(MotionEvent.ACTION_MOVE, 12, x + 20.25f * density, y);
        touch(MotionEvent.ACTION_MOVE, 14, x + 20.5f * density, y);
        // At that rate each 0.25 dp step is half a unit, so the two steps add up to one.
        host.expect("move 1 0");
        touch(MotionEvent.ACTION_UP, 20, x + 20.5f * density, y);
        // A quick, stationary touch is a click at that point of the desktop.
        touch(MotionEvent.ACTION_DOWN, 100, x, y);
        touch(MotionEvent.ACTION_UP, 200, x, y);
        // The click point is sent as fractions of the surface: half the width and a quarter of the
        // height.
        host.expect("click 0.5000 0.2500");
        // A slow one is not.
        touch(MotionEvent.ACTION_DOWN, 1000, x, y);
        touch(MotionEvent.ACTION_UP, 1500, x, y);
        // A 500 ms hold is too slow to count as a click, so the host receives nothing.
        host.quiet();
    }

    @Test
    public void inTouchInputFingersOutsideTheControlsAreDesktopTouches() throws Exception {
        start("touch");
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 4f;
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_MOVE, 10, x, y * 2);
        touch(MotionEvent.ACTION_UP, 20, x, y * 2);
        // Each message carries pointer 0 and the point as fractions of the view.
        host.expect("touch 0 down 0.5000 0.2500", "touch 0 move 0.5000 0.5000",
                "touch 0 up 0.5000 0.5000");
        touch(MotionEvent.ACTION_DOWN, 30, x, y);
        touch(MotionEvent.ACTION_CANCEL, 40, x, y);
        // The cancel carries the contact's down point, 0.5000 0.2500.
        host.expect("touch 0 down 0.5000 0.2500", "touch 0 cancel 0.5000 0.2500");
    }
}
