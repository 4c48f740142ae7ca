package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameLayoutTest {
    static JSONObject request(String saved, String op, int id, int key) throws Exception {
        return new JSONObject().put("saved", saved).put("op", op).put("id", id).put("key", key)
                .put("size", 0).put("name", "").put("x", 0).put("y", 0).put("w", 400)
                .put("h", 300).put("first", 32).put("second", 82);
    }

    static JSONObject send(JSONObject request) throws Exception {
        return new JSONObject(NativeSession.gameLayout(
                request.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static String saved(JSONObject request) throws Exception {
        return send(request).getString("saved");
    }

    /** A refused op gives saved back byte-for-byte. */
    static void refused(JSONObject request) throws Exception {
        assertEquals(request.getString("saved"), saved(request));
    }

    static JSONObject control(JSONObject reply, int id) throws Exception {
        JSONArray controls = reply.getJSONArray("controls");
        for (int index = 0; index < controls.length(); index++)
            if (controls.getJSONObject(index).getInt("id") == id) return controls.getJSONObject(index);
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            T found = find(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }

    static void touch(GamePadView pad, int action, float x, float y) {
        pad.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static TextView profiles(GamePadView pad) {
        return (TextView) ((ViewGroup) pad.getChildAt(1)).getChildAt(1);
    }

    @Test
    public void dragCopyAndReloadThroughThePad() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        GamePadView pad = find(root, GamePadView.class);
        float density = activity.getResources().getDisplayMetrics().density;
        JSONObject snapshot = request("", "", 0, 0)
                .put("w", pad.getWidth() / density).put("h", pad.getHeight() / density);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("game_controls", 0);
        JSONObject button = control(send(snapshot.put("saved", prefs.getString("layouts_v1", ""))), 3);
        float x = (float) button.getDouble("x") - 40, y = (float) button.getDouble("y") - 60;

        pad.setEditing(true);
        touch(pad, MotionEvent.ACTION_DOWN, (x + 40) * density, (y + 60) * density);
        touch(pad, MotionEvent.ACTION_MOVE, x * density, y * density);
        touch(pad, MotionEvent.ACTION_UP, x * density, y * density);
        button = control(send(snapshot.put("saved", prefs.getString("layouts_v1", ""))), 3);
        assertEquals(x, button.getDouble("x"), 0.01);
        assertEquals(y, button.getDouble("y"), 0.01);

        profiles(pad).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 复制布局
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = find(naming.getWindow().getDecorView(), EditText.class);
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(naming.isShowing() && input.getError() != null);
        input.setText("Mine");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(naming.isShowing());

        GamePadView fresh = new GamePadView(activity, new NativeSession(null, true, p -> { }),
                find(root, RemoteVideoView.class));
        fresh.measure(View.MeasureSpec.makeMeasureSpec(pad.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pad.getHeight(), View.MeasureSpec.EXACTLY));
        fresh.layout(0, 0, pad.getWidth(), pad.getHeight());
        assertEquals("Mine ▾", profiles(fresh).getText().toString());
        profiles(fresh).performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("默认|✓ Mine", items[0] + "|" + items[1]);
        // A second tap on the moved place opens that control's editor.
        fresh.setEditing(true);
        for (int tap = 0; tap < 4; tap++)
            touch(fresh, tap % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x * density, y * density);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(editor.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString().endsWith("100%"));
    }

    @Test
    public void defaultProfileAndUnchangedSaved() throws Exception {
        JSONObject reply = send(request("", "", 0, 0));
        assertEquals(reply.toString(), send(request("{oops", "", 0, 0)).toString());
        String saved = reply.getString("saved");
        assertEquals(saved, saved(request(saved, "", 0, 0)));
        assertEquals("[\"默认\"] 0 [87,65,83,68] 50 200 true true", reply.get("names") + " "
                + reply.get("active") + " " + reply.get("dirs") + " " + reply.get("minSize") + " "
                + reply.get("maxSize") + " " + reply.get("canAdd") + " " + reply.get("canCopy"));
        JSONArray keys = reply.getJSONArray("keys");
        assertEquals(60, keys.length());
        assertEquals("{\"key\":65,\"label\":\"A\"}", keys.get(0).toString());
        assertEquals("{\"key\":123,\"label\":\"F12\"}", keys.get(59).toString());
        JSONObject stick = reply.getJSONArray("controls").getJSONObject(0);
        assertEquals(3, reply.getJSONArray("controls").length());
        assertEquals("1 0 56", stick.get("id") + " " + stick.get("key") + " " + stick.get("radius"));
        assertTrue(stick.getDouble("x") < 200 && stick.getDouble("y") > 150);
        for (int id = 3; id <= 4; id++) {
            JSONObject button = control(reply, id);
            assertEquals(id == 3 ? 32 : 82, button.getInt("key"));
            assertEquals("100 32", button.get("size") + " " + button.get("radius"));
            assertTrue(button.getDouble("x") > 200 && button.getDouble("y") > 150);
        }
    }

    @Test
    public void moveAndResizeStayInsideAndSurviveRotation() throws Exception {
        String saved = saved(request("", "move", 3, 0).put("x", 390).put("y", -5));
        JSONObject button = control(send(request(saved, "", 0, 0)), 3);
        assertEquals("368 32", button.get("x") + " " + button.get("y"));
        saved = saved(request(saved, "move", 1, 0).put("x", 100).put("y", 150));
        JSONObject stick = control(send(request(saved, "", 0, 0).put("w", 300).put("h", 400)), 1);
        assertEquals("75 200", stick.get("x") + " " + stick.get("y"));
        saved = saved(request(saved, "resize", 1, 0).put("size", 500));
        stick = control(send(request(saved, "", 0, 0)), 1);
        assertEquals("200 112 112", stick.get("size") + " " + stick.get("radius") + " " + stick.get("x"));
        saved = saved(request(saved, "resize", 3, 0).put("size", 10));
        assertEquals(16, control(send(request(saved, "", 0, 0)), 3).getInt("radius"));
        refused(request(saved, "move", 2, 0).put("x", 50).put("y", 50));
        refused(request(saved, "resize", 9, 0).put("size", 100));
    }

    @Test
    public void addBindRemoveAndDirections() throws Exception {
        JSONObject reply = send(request("", "", 0, 0));
        for (int count = 3; count <= 12; count++) {
            reply = send(request(reply.getString("saved"), "add", 0, -1));
            assertEquals(count < 12, reply.getBoolean("canAdd"));
        }
        assertEquals("200 150", control(reply, 14).get("x") + " " + control(reply, 14).get("y"));
        String saved = reply.getString("saved");
        refused(request(saved, "add", 0, 65));
        saved = saved(request(saved, "remove", 5, 0));
        refused(request(saved, "add", 0, 7));
        saved = saved(request(saved, "add", 0, 65));
        saved = saved(request(saved, "bind", 3, -2));
        reply = send(request(saved, "direction", 0, 38));
        assertEquals("65 -2 [38,65,83,68]", control(reply, 5).get("key") + " "
                + control(reply, 3).get("key") + " " + reply.get("dirs"));
        refused(request(saved, "bind", 1, 65));
        refused(request(saved, "bind", 2, 65));
        refused(request(saved, "bind", 3, 7));
        refused(request(saved, "remove", 1, 0));
        refused(request(saved, "direction", 4, 38));
        refused(request(saved, "direction", 1, -1));
    }

    @Test
    public void copyRenameSelectAndDeleteProfiles() throws Exception {
        String saved = saved(request("", "move", 3, 0).put("x", 100).put("y", 100));
        refused(request(saved, "copy", 0, 0));
        refused(request(saved, "copy", 0, 0).put("name", "默认"));
        refused(request(saved, "copy", 0, 0).put("name", "长".repeat(22)));
        JSONObject reply = send(request(saved, "copy", 0, 0).put("name", "长".repeat(21)));
        assertEquals("1 100", reply.get("active") + " " + control(reply, 3).get("x"));
        for (int count = 3; count <= 8; count++)
            reply = send(request(reply.getString("saved"), "copy", 0, 0).put("name", "P" + count));
        assertFalse(reply.getBoolean("canCopy"));
        saved = reply.getString("saved");
        refused(request(saved, "copy", 0, 0).put("name", "P9"));
        refused(request(saved, "rename", 0, 0).put("name", "P3"));
        refused(request(saved, "select", 8, 0));
        saved = saved(request(saved, "rename", 0, 0).put("name", "Last"));
        reply = send(request(saved, "deleteProfile", 0, 0));
        assertEquals("6 7 Last", reply.get("active") + " " + reply.getJSONArray("names").length()
                + " " + send(request(saved, "", 0, 0)).getJSONArray("names").get(7));
        reply = send(request(reply.getString("saved"), "select", 0, 0));
        for (int count = 7; count > 1; count--)
            reply = send(request(reply.getString("saved"), "deleteProfile", 0, 0));
        assertEquals("0 [\"P7\"]", reply.get("active") + " " + reply.get("names"));
        refused(request(reply.getString("saved"), "deleteProfile", 0, 0));
    }
}
