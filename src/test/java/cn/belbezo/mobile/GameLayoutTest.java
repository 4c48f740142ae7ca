/*
 * Tests the layout logic behind the game pad by sending JSON requests to NativeSession.gameLayout
 * and reading its JSON reply, plus one end-to-end run through a real pad. A request carries the
 * previous saved string, an op with its id, key, size, name and position, and the view size in dp.
 * The reply carries a new saved string, profile names, the active index, controls with centres in
 * dp, and limits such as minSize, maxSize, canAdd and canCopy. Tests feed each reply's saved
 * string into the next request, and a refused op shows as saved coming back unchanged.
 */
package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameLayoutTest {
    /** A request on a 400 × 300 dp view; more: name, value pairs to override. */
    static JSONObject send(String saved, String op, int id, int key, Object... more)
            throws Exception {
        // Defaults: no id or position, a 400 × 300 dp view, and first and second of 32 and 82,
        // which the default profile uses as the keys of controls 3 and 4.
        JSONObject request = new JSONObject().put("saved", saved).put("op", op).put("id", id)
                .put("key", key).put("size", 0).put("name", "").put("x", 0).put("y", 0)
                .put("w", 400).put("h", 300).put("first", 32).put("second", 82);
        // more is read as name, value pairs, so it must have even length; each later put replaces
        // the default set above.
        for (int index = 0; index < more.length; index += 2)
            request.put((String) more[index], more[index + 1]);
        return new JSONObject(NativeSession.gameLayout(
                request.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static String saved(String saved, String op, int id, int key, Object... more) throws Exception {
        return send(saved, op, id, key, more).getString("saved");
    }

    /** A refused op gives saved back byte-for-byte. */
    static void refused(String saved, String op, int id, int key, Object... more) throws Exception {
        assertEquals(saved, saved(saved, op, id, key, more));
    }

    /** "x y size radius key" */
    static String control(JSONObject reply, int id) throws Exception {
        JSONArray controls = reply.getJSONArray("controls");
        // There is no loop bound: an id missing from the reply makes getJSONObject throw, which
        // fails the test instead of returning null.
        for (int index = 0; ; index++) {
            JSONObject c = controls.getJSONObject(index);
            // Centres are rounded to whole dp, so the expected strings compare integers.
            if (c.getInt("id") == id) return Math.round(c.getDouble("x")) + " "
                    + Math.round(c.getDouble("y")) + " " + c.get("size") + " " + c.get("radius")
                    + " " + c.get("key");
        }
    }

    /** The reply for the pad's saved layouts at its current size, centres in dp. */
    static JSONObject shown(GamePadView pad) throws Exception {
        float density = pad.getResources().getDisplayMetrics().density;
        // Reads the pad's own stored layouts, so the reply shows what the pad persisted rather
        // than a fresh default.
        String saved = pad.getContext().getSharedPreferences("game_controls", Context.MODE_PRIVATE)
                .getString("layouts_v1", "");
        // Pixel size divided by density gives the dp size that the layout math works in.
        return send(saved, "", 0, 0, "w", pad.getWidth() / density, "h", pad.getHeight() / density);
    }

    static void touch(GamePadView pad, int action, float x, float y) {
        // Child 0 of the pad is the touch surface that receives the finger events.
        AppTest.finger(pad.getChildAt(0), action, 0, x, y);
    }

    static View profiles(GamePadView pad) {
        // The profiles button is the second child of the editing toolbar.
        return ((ViewGroup) pad.getChildAt(1)).getChildAt(1);
    }

    @Test
    public void dragCopyAndReloadThroughThePad() throws Exception {
        MainActivity activity = AppTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        GamePadView pad = AppTest.find(root, GamePadView.class);
        float d = activity.getResources().getDisplayMetrics().density;
        String[] before = control(shown(pad), 3).split(" ");
        // The target lies 40 dp left of and 60 dp above control 3's centre; the later assertion
        // expects it exactly, so the move must land unclamped.
        int x = Integer.parseInt(before[0]) - 40, y = Integer.parseInt(before[1]) - 60;
        pad.setEditing(true);
        // Points go from dp to px, and the drag starts on the centre so that it grabs control 3.
        touch(pad, MotionEvent.ACTION_DOWN, (x + 40) * d, (y + 60) * d);
        touch(pad, MotionEvent.ACTION_MOVE, x * d, y * d);
        touch(pad, MotionEvent.ACTION_UP, x * d, y * d);
        assertEquals(x + " " + y + " 100 32 32", control(shown(pad), 3));

        profiles(pad).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 复制布局
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(naming).getView();
        // An empty name is refused: the dialog stays open and the field shows an error.
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(naming.isShowing() && input.getError() != null);
        input.setText("Mine");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(naming.isShowing());

        // A second pad over the same preferences must list the copy, reloaded and marked active
        // with ✓.
        GamePadView fresh = new GamePadView(activity, new NativeSession(null, true, p -> { }),
                AppTest.find(root, RemoteVideoView.class));
        // In place of the first pad, so it gets the same size.
        activity.setContentView(fresh);
        shadowOf(Looper.getMainLooper()).idle();
        profiles(fresh).performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Default|✓ Mine", items[0] + "|" + items[1]);
        // A second tap on the moved place opens that control's editor.
        fresh.setEditing(true);
        // tap % 2 alternates ACTION_DOWN (0) and ACTION_UP (1), which makes two taps; the editor's
        // neutral button text ends in 100%, matching the control's size of 100.
        for (int tap = 0; tap < 4; tap++) touch(fresh, tap % 2, x * d, y * d); // down, up
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL)
                .getText().toString().endsWith("100%"));
    }

    @Test
    public void defaultProfileAndUnchangedSaved() throws Exception {
        L10n.init(RuntimeEnvironment.getApplication());
        // An empty saved string gives the default profile.
        JSONObject reply = send("", "", 0, 0);
        // Saved text that cannot be parsed falls back to the same default reply.
        assertEquals(reply.toString(), send("{oops", "", 0, 0).toString());
        // Sending the default saved string back with no op returns it exactly.
        assertEquals(reply.get("saved"), saved(reply.getString("saved"), "", 0, 0));
        assertEquals("[\"Default\"] 0 [87,65,83,68] 50 200 true true", reply.get("names") + " "
                + reply.get("active") + " " + reply.get("dirs") + " " + reply.get("minSize") + " "
                + reply.get("maxSize") + " " + reply.get("canAdd") + " " + reply.get("canCopy"));
        JSONArray keys = reply.getJSONArray("keys");
        assertEquals("60 {\"key\":65,\"label\":\"A\"} {\"key\":123,\"label\":\"F12\"}",
                keys.length() + " " + keys.get(0) + " " + keys.get(59));
        assertEquals(1, reply.getJSONArray("controls").getJSONObject(0).get("id"));
        // On 400 × 300 dp, control 1 sits at 96,204 with radius 56 and key 0; controls 3 and 4
        // share x 328, 80 dp apart, and carry the first and second keys.
        assertEquals("96 204 100 56 0|328 228 100 32 32|328 148 100 32 82",
                control(reply, 1) + "|" + control(reply, 3) + "|" + control(reply, 4));
    }

    @Test
    public void moveAndResizeStayInsideAndSurviveRotation() throws Exception {
        // Asked for 390,-5, control 3 is clamped so that its 32 dp radius stays inside: x = 400 −
        // 32 = 368 and y = 0 + 32 = 32.
        String saved = saved("", "move", 3, 0, "x", 390, "y", -5);
        assertEquals("368 32 100 32 32", control(send(saved, "", 0, 0), 3));
        saved = saved(saved, "move", 1, 0, "x", 100, "y", 150);
        // Positions scale with the view: on 300 × 400, x 100 of 400 becomes 75 and y 150 of 300
        // becomes 200.
        assertEquals("75 200 100 56 0", control(send(saved, "", 0, 0, "w", 300, "h", 400), 1));
        saved = saved(saved, "resize", 1, 0, "size", 500);
        // Size 500 is cut to maxSize 200, which doubles radius 56 to 112, and x moves from 100 to
        // 112 so the larger control still fits.
        assertEquals("112 150 200 112 0", control(send(saved, "", 0, 0), 1));
        saved = saved(saved, "resize", 3, 0, "size", 10);
        // Size 10 is raised to minSize 50, which halves radius 32 to 16; the centre stays at
        // 368,32.
        assertEquals("368 32 50 16 32", control(send(saved, "", 0, 0), 3));
        refused(saved, "move", 2, 0, "x", 50, "y", 50);
    }

    @Test
    public void addBindRemoveAndDirections() throws Exception {
        JSONObject reply = send("", "", 0, 0);
        // Ten adds with key -1; canAdd turns false only on the tenth.
        for (int count = 3; count <= 12; count++) {
            reply = send(reply.getString("saved"), "add", 0, -1);
            assertEquals(count < 12, reply.getBoolean("canAdd"));
        }
        // The newest control, id 14, starts at the view's centre 200,150 with size 100, radius 32
        // and the key it was added with.
        assertEquals("200 150 100 32 -1", control(reply, 14));
        String saved = reply.getString("saved");
        // Once canAdd is false, a further add is refused.
        refused(saved, "add", 0, 65);
        saved = saved(saved, "remove", 5, 0);
        // Removing 5 and adding again gives id 5 back, as control 5 at the centre with key 65
        // shows below; control 3 is then bound to -2.
        saved = saved(saved(saved, "add", 0, 65), "bind", 3, -2);
        // direction with key 38 replaces the first dirs entry, so 87,65,83,68 becomes 38,65,83,68.
        reply = send(saved, "direction", 0, 38);
        assertEquals("200 150 100 32 65", control(reply, 5));
        assertEquals("328 228 100 32 -2 [38,65,83,68]",
                control(reply, 3) + " " + reply.get("dirs"));
        refused(saved, "bind", 1, 65);
        refused(saved, "bind", 3, 7);
        refused(saved, "remove", 1, 0);
        refused(saved, "direction", 4, 38);
    }

    @Test
    public void copyRenameSelectAndDeleteProfiles() throws Exception {
        String saved = saved("", "move", 3, 0, "x", 100, "y", 100);
        // A copy with the request's default empty name is refused, as is one with a 22-character
        // name; a 21-character name is accepted.
        refused(saved, "copy", 0, 0);
        refused(saved, "copy", 0, 0, "name", "长".repeat(22));
        JSONObject reply = send(saved, "copy", 0, 0, "name", "长".repeat(21));
        // The copy becomes active at index 1 and keeps control 3's moved centre.
        assertEquals("1 100 100 100 32 32", reply.get("active") + " " + control(reply, 3));
        // Six more copies, P3 to P8, make eight profiles, after which canCopy is false.
        for (int count = 3; count <= 8; count++)
            reply = send(reply.getString("saved"), "copy", 0, 0, "name", "P" + count);
        assertFalse(reply.getBoolean("canCopy"));
        saved = reply.getString("saved");
        refused(saved, "copy", 0, 0, "name", "P9");
        // Renaming to a name already in use is refused, and select 8 is out of range for indices 0
        // to 7.
        refused(saved, "rename", 0, 0, "name", "P3");
        refused(saved, "select", 8, 0);
        // rename acts on the active profile, index 7 after the last copy, as names[7] shows, not
        // on the request's id 0.
        saved = saved(saved, "rename", 0, 0, "name", "Last");
        assertEquals("Last", send(saved, "", 0, 0).getJSONArray("names").get(7));
        // Deleting the active last profile leaves seven names, with the one before it, 6, now
        // active.
        reply = send(saved, "deleteProfile", 0, 0);
        assertEquals("6 7", reply.get("active") + " " + reply.getJSONArray("names").length());
        // select runs against saved from before the deletion, so index 2 is still valid.
        assertEquals(2, send(saved, "select", 2, 0).get("active"));
        // A lone default profile cannot be deleted.
        refused(saved("", "", 0, 0), "deleteProfile", 0, 0);
    }
}
