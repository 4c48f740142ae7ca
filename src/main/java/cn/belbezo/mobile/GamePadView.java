/*
 * Draws a set of circular game controls over the remote video and turns touches on them into
 * NativeSession.gameInput calls. In edit mode, the same touches select, move and pinch-resize
 * controls, and dialogs rebind keys or manage named layout profiles. Every layout change goes
 * through apply. It sends the saved layouts string and one operation to NativeSession.gameLayout,
 * stores the returned string in preferences and replaces the controls, names, sizes and direction
 * keys held by the outer view. The inner Pad reads that shared state to draw and hit-test. Because
 * apply needs a measured size, the first layout arrives from onSizeChanged.
 */
package cn.belbezo.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders and drives the on-screen game controls. Positions and sizes are
 * stored in density-independent pixels and converted to physical pixels only
 * while drawing or calculating finger distances.
 */
final class GamePadView extends FrameLayout {
    /** Control as returned by the native layout. */
    private static final class Control {
        /**
         * id is sent back in every operation and compared with STICK and selectedId. key is the
         * bound key code, where negative values are mouse buttons as keyName shows. size is a
         * percentage, and radius, x and y are in dp.
         */
        final int id, key, size;
        final float radius, x, y;
        /**
         * A missing or mistyped field throws JSONException, which apply turns into an
         * IllegalStateException.
         */
        Control(JSONObject json) throws JSONException {
            id = json.getInt("id"); key = json.getInt("key");
            size = json.getInt("size"); radius = (float) json.getDouble("radius");
            x = (float) json.getDouble("x"); y = (float) json.getDouble("y");
        }
    }

    /**
     * These are control ids and also input kinds for gameInput. LOOK is also the owner id given to
     * a finger that lands on no control.
     */
    private static final int STICK = 1, LOOK = 2;
    /**
     * Compared with distances already divided by density, so it is in dp and not physical pixels.
     */
    private static final float TAP_SLOP_DP = 6f;
    /**
     * The order matches the bytes of directions: byte 0 is up, byte 1 left, byte 2 down and byte 3
     * right.
     */
    private static final String[] ARROWS = {"↑", "←", "↓", "→"};
    private final NativeSession session;
    private final RemoteVideoView video;
    private final Pad pad;
    private final LinearLayout tools;
    private final Button profiles, add;
    private final SharedPreferences prefs;
    private final float density;
    /**
     * Maps key code to label from the first layout reply. Insertion order is kept, so the key
     * picker lists keys in reply order.
     */
    private final LinkedHashMap<Integer, String> keys = new LinkedHashMap<>();
    private final List<Control> controls = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * active indexes names. directions packs four direction key codes, one per byte. selectedId 0
     * means nothing is selected. minSize and maxSize bound size percentages.
     */
    private int active, directions, selectedId, minSize, maxSize;
    private boolean canCopy, canAdd;
    /**
     * Switches Pad between sending game input and editing the layout.
     */
    private boolean editing;

    GamePadView(Context context, NativeSession session, RemoteVideoView video) {
        super(context);
        this.session = session;
        this.video = video;
        density = getResources().getDisplayMetrics().density;
        // Holds the layouts_v1 string sent to and returned by the native layout, plus the optional
        // action0 and action1 values.
        prefs = context.getSharedPreferences("game_controls", Context.MODE_PRIVATE);
        pad = new Pad(context);
        // Pad is added first so the toolbar, added later, sits above it and receives touches where
        // it covers the pad.
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Toolbar row shown only while editing.
        tools = new LinearLayout(context);
        // Forced left-to-right so the toolbar order stays the same in right-to-left locales.
        tools.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        tool("✓", () -> setEditing(false)).setContentDescription(L10n.tr("完成"));
        // Shows the active profile name. The width cap plus end ellipsizing keeps a long name from
        // widening the toolbar.
        profiles = tool("", this::chooseProfile); profiles.setMaxWidth(dp(150));
        // Adding opens the key picker with operation add and id 0, so the chosen key becomes a new
        // control.
        add = tool("+", () -> keyDialog("add", 0).show());
        add.setContentDescription(L10n.tr("添加按键"));
        // The toolbar is 44dp tall and pinned top-left with a 12dp margin.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(44), Gravity.TOP | Gravity.LEFT);
        params.setMargins(dp(12), dp(12), 0, 0);
        addView(tools, params);
        // Hides the toolbar because editing starts false. The profile text stays blank until apply
        // fills names.
        updateTools();
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(44) gives round(121.0) = 121.
     */
    private int dp(float value) { return Math.round(value * density); }

    /** Add a compact button to the edit toolbar. */
    private Button tool(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text); button.setTextColor(Color.WHITE);
        // TextView's minimum width and View's minimum width are separate limits, so both are set
        // to 44dp.
        button.setBackgroundColor(0xB0404448); button.setMinWidth(dp(44)); button.setMinimumWidth(dp(44));
        button.setPadding(dp(8), 0, dp(8), 0); button.setAllCaps(false);
        button.setSingleLine(); button.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Buttons are appended left to right in call order: done, profiles, then add.
        params.rightMargin = dp(4); tools.addView(button, params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Refreshes the toolbar from the latest state. It runs after each apply and each edit-mode
     * switch.
     */
    private void updateTools() {
        tools.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Relies on active being a valid index into names whenever names is not empty.
        profiles.setText(names.isEmpty() ? "" : names.get(active) + " ▾");
        add.setEnabled(canAdd);
    }

    /**
     * Repeated calls with the same value return early, so release and the toast only happen on a
     * real switch.
     */
    void setEditing(boolean nextEditing) {
        if (editing == nextEditing) return;
        // Runs while editing still has its old value. Leaving play mode sends the all-zero release
        // input. Leaving edit mode sends nothing, because Pad.release skips input while editing.
        release();
        // Clearing selectedId makes each edit session start with no control selected.
        editing = nextEditing; selectedId = 0; updateTools(); pad.invalidate();
        if (editing) Toast.makeText(getContext(),
                L10n.tr("轻点选中，双指缩放，再点编辑"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Send one layout operation to the native layout and apply the returned
     * snapshot. The saved layouts are kept in preferences.
     */
    private void apply(String operation, int id, int key, String name, float x, float y, int size) {
        // Width and height are sent in dp, so nothing is sent before measurement; onSizeChanged
        // makes the first call.
        if (getWidth() == 0 || getHeight() == 0) return;
        try {
            // The whole saved-layouts string goes out with every operation, and the reply carries
            // the updated string.
            String saved = prefs.getString("layouts_v1", "");
            // first and second fall back to 32 and 82 when preferences have no action0 or action1.
            JSONObject request = new JSONObject().put("saved", saved)
                    .put("op", operation).put("id", id).put("key", key)
                    .put("size", size).put("name", name).put("x", x).put("y", y)
                    .put("w", getWidth() / density).put("h", getHeight() / density)
                    .put("first", prefs.getInt("action0", 32))
                    .put("second", prefs.getInt("action1", 82));
            // The request travels as UTF-8 JSON bytes and the reply is parsed as a JSON object.
            JSONObject json = new JSONObject(NativeSession.gameLayout(
                    request.toString().getBytes(StandardCharsets.UTF_8)));
            String nextSaved = json.getString("saved");
            // Preferences are written only when the reply's saved string differs from what was
            // sent.
            if (!nextSaved.equals(saved)) prefs.edit().putString("layouts_v1", nextSaved).apply();
            // The key table is filled from the first reply only, and keys in later replies are
            // ignored.
            if (keys.isEmpty()) {
                JSONArray values = json.getJSONArray("keys");
                for (int index = 0; index < values.length(); index++) {
                    JSONObject item = values.getJSONObject(index);
                    keys.put(item.getInt("key"), item.getString("label"));
                }
            }
            // These fields are overwritten on every call. A JSONException partway leaves earlier
            // fields already updated.
            active = json.getInt("active"); minSize = json.getInt("minSize");
            maxSize = json.getInt("maxSize"); canAdd = json.getBoolean("canAdd");
            canCopy = json.getBoolean("canCopy"); names.clear();
            JSONArray nameArray = json.getJSONArray("names");
            for (int index = 0; index < nameArray.length(); index++)
                names.add(nameArray.getString(index));
            // Each of the four values lands in its own byte, because * binds tighter than <<. For
            // example, 10, 20, 30 and 40 give 10 | 20<<8 | 30<<16 | 40<<24. Each value must fit in
            // 0–255 or it spills into the next byte.
            JSONArray values = json.getJSONArray("dirs");
            directions = 0;
            for (int index = 0; index < 4; index++)
                directions |= values.getInt(index) << index * 8;
            // These operations change which controls exist or which profile is shown, so selection
            // and any gesture are dropped. After move or resize, the control stays selected.
            if (operation.equals("select") || operation.equals("copy")
                    || operation.equals("deleteProfile") || operation.equals("remove")) {
                selectedId = 0;
                pad.clearGesture();
            }
            // Controls are replaced with new objects. A Control held by Pad.drag from before this
            // call no longer appears in the list.
            controls.clear();
            JSONArray array = json.getJSONArray("controls");
            for (int index = 0; index < array.length(); index++)
                controls.add(new Control(array.getJSONObject(index)));
            updateTools();
            pad.invalidate();
        } catch (JSONException error) {
            // A malformed reply becomes an unchecked exception thrown to whoever triggered the
            // operation.
            throw new IllegalStateException("Invalid game layout", error);
        }
    }

    /**
     * Used for operations that carry no name, position or size.
     */
    private void change(String operation, int id, int key) {
        apply(operation, id, key, "", 0, 0, 0);
    }

    private String keyName(int key) {
        // -1 is LMB, -2 is RMB and any other negative value is MMB. An unknown non-negative key
        // gets an empty label.
        if (key < 0) return key == -1 ? "LMB" : key == -2 ? "RMB" : "MMB";
        return keys.getOrDefault(key, "");
    }

    /**
     * Menu positions are the profile names, then copy if allowed, then rename, then delete if
     * there are two or more profiles. With 3 names and canCopy, positions 0–2 select, 3 copies, 4
     * renames and 5 deletes.
     */
    private void chooseProfile() {
        List<String> items = new ArrayList<>(names);
        // Works on a copy, so the check mark never reaches names.
        items.set(active, "✓ " + items.get(active));
        if (canCopy) items.add(L10n.tr("复制布局"));
        items.add(L10n.tr("重命名"));
        if (names.size() > 1) items.add(L10n.tr("删除"));
        new AlertDialog.Builder(getContext()).setTitle(L10n.tr("布局方案"))
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // The last branch is the delete item, which only exists when names.size() > 1.
                    // It asks for confirmation before sending deleteProfile.
                    if (which < names.size()) change("select", which, 0);
                    else if (canCopy && which == names.size()) nameProfile(true);
                    else if (which == names.size() + (canCopy ? 1 : 0)) nameProfile(false);
                    else new AlertDialog.Builder(getContext())
                            .setMessage(L10n.tr("删除") + " · " + names.get(active) + "?")
                            .setNegativeButton(L10n.tr("取消"), null)
                            .setPositiveButton(L10n.tr("删除"), (deleteDialog, button) ->
                                    change("deleteProfile", 0, 0))
                            .show();
                }).show();
    }

    /**
     * With copy true, the entered name goes out with a copy operation. Otherwise it renames the
     * active profile, and the field starts filled with the current name.
     */
    private void nameProfile(boolean copy) {
        EditText input = new EditText(getContext());
        input.setSingleLine(); input.setHint(L10n.tr("名称"));
        if (!copy) { input.setText(names.get(active)); input.selectAll(); }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(L10n.tr(copy ? "复制布局" : "重命名")).setView(input)
                .setNegativeButton(L10n.tr("取消"), null)
                .setPositiveButton(L10n.tr("保存"), null).create();
        // The positive button gets a new click listener once shown, so invalid input keeps the
        // dialog open instead of dismissing it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String name = input.getText().toString().trim();
                    // An unchanged name just closes the rename dialog.
                    if (!copy && name.equals(names.get(active))) { dialog.dismiss(); return; }
                    // A name must be non-empty after trimming, at most 64 UTF-8 bytes and not
                    // already used. For example, 22 CJK characters take 66 bytes and are rejected.
                    if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 64
                            || names.contains(name)) {
                        input.setError(L10n.tr("名称无效或已存在")); return;
                    }
                    // apply runs before dismiss, so a thrown layout error leaves the dialog open.
                    apply(copy ? "copy" : "rename", 0, 0, name, 0, 0, 0);
                    dialog.dismiss();
                }));
        dialog.show();
    }

    /**
     * For direction, id is the direction index 0–3 chosen in editControl; otherwise it is a
     * control id.
     */
    private AlertDialog.Builder keyDialog(String operation, int id) {
        List<Integer> ids = new ArrayList<>();
        // Direction slots list only keyboard keys. Other operations first offer the three mouse
        // buttons as -1, -2 and -3.
        if (!operation.equals("direction")) ids.addAll(Arrays.asList(-1, -2, -3));
        ids.addAll(keys.keySet());
        List<String> labels = new ArrayList<>();
        // For bind, a delete entry takes position 0 and shifts every key down by one.
        if (operation.equals("bind")) labels.add(L10n.tr("删除"));
        for (int key : ids) labels.add(keyName(key));
        return new AlertDialog.Builder(getContext())
                .setTitle(L10n.tr(operation.equals("add") ? "添加按键" : "游戏按键"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // With bind, which 1 maps to ids.get(0), which is -1 (LMB). Position 0 sends
                    // remove instead.
                    if (operation.equals("bind") && which == 0) change("remove", id, 0);
                    else change(operation, id, ids.get(which - (operation.equals("bind") ? 1 : 0))); });
    }

    /**
     * The stick opens a list of its four direction keys. Any other control opens the bind picker.
     * Both get a neutral resize button.
     */
    private void editControl(Control control) {
        AlertDialog.Builder dialog;
        if (control.id == STICK) {
            String[] items = new String[4];
            // >>> binds tighter than &, so byte index is shifted down and masked. The unsigned
            // shift keeps the top byte from sign-extending.
            for (int index = 0; index < 4; index++)
                items[index] = ARROWS[index] + "   " +
                        keyName(directions >>> index * 8 & 0xFF);
            dialog = new AlertDialog.Builder(getContext()).setTitle(L10n.tr("游戏按键"))
                    .setItems(items, (ignored, which) -> keyDialog("direction", which).show());
        } else dialog = keyDialog("bind", control.id);
        dialog.setNeutralButton(L10n.tr("调整大小") + " · " + control.size + "%",
                (ignored, which) -> resizeControl(control)).show();
    }

    /**
     * The number input allows no minus sign, and at most 3 digits keeps parseInt within range.
     */
    private void resizeControl(Control control) {
        EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        input.setText(String.valueOf(control.size)); input.selectAll();
        String range = minSize + "% – " + maxSize + "%";
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(L10n.tr("调整大小")).setMessage(range).setView(input)
                .setNegativeButton(L10n.tr("取消"), null).setPositiveButton(L10n.tr("保存"), null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
            String text = input.getText().toString();
            // Empty text becomes 0 and is checked against the range like any other value.
            int percent = text.isEmpty() ? 0 : Integer.parseInt(text);
            // Out-of-range values show the range as an error and keep the dialog open.
            if (percent < minSize || percent > maxSize) { input.setError(range); return; }
            apply("resize", control.id, 0, "", 0, 0, percent); dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Shares Pad's release so held inputs and video contacts are dropped together.
     */
    void release() { pad.release(); }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Drop held inputs before the layout is rebuilt for the new size.
        release();
        // An empty operation asks only for a fresh snapshot sized to the new width and height.
        // This is also the first layout fetch.
        change("", 0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // A window without focus may never get the up events, so held inputs are released at once.
        if (!focused) release();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Held inputs are released while the view is still attached.
        release();
        super.onDetachedFromWindow();
    }

    /** Transparent touch surface and painter for all game controls. */
    private final class Pad extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Maps a control id, or LOOK, to the pointer id holding it. Each id has at most one
         * finger.
         */
        final SparseIntArray owners = new SparseIntArray();
        /**
         * Last seen dp position per owned id. For a pending Look tap, it keeps the down point
         * until the slop is exceeded.
         */
        final SparseArray<PointF> last = new SparseArray<>();
        Control drag;
        /**
         * dragX and dragY are the live center of a moved control. downX and downY are the first
         * touch point. pinchSpan is the starting finger distance. stickX and stickY are the
         * current stick vector.
         */
        float dragX, dragY, downX, downY, pinchSpan, stickX, stickY;
        /**
         * -1 means no finger. pinchSize 0 means no pinch preview.
         */
        int dragFinger = -1, pinchFinger = -1, pinchSize;
        boolean moved, tapToEdit;
        /**
         * Event time of a Look touch that may still become a tap, or -1 when none is pending.
         */
        long lookTapBegan = -1;

        Pad(Context context) { super(context); }

        /**
         * Point and circles are in dp. Where circles overlap, the control earlier in the list
         * wins.
         */
        private Control hit(float x, float y) {
            for (Control control : controls)
                if (Math.hypot(x - control.x, y - control.y) <= control.radius) return control;
            return null;
        }

        private void stick(Control control, float x, float y) {
            // The throw range is 46% of size in dp. The length is floored at 1, so inside the
            // range the vector passes through, and beyond it becomes unit length. At size 100, an
            // offset of 23dp gives 0.5, and 69dp gives 1.5/1.5 = 1.
            float range = control.size * 46 / 100f;
            float rawX = (x - control.x) / range, rawY = (y - control.y) / range;
            float length = Math.max(1, (float) Math.hypot(rawX, rawY));
            // Input is sent only when the vector actually changes, and directions goes with every
            // update.
            if (stickX == rawX / length && stickY == rawY / length) return;
            stickX = rawX / length; stickY = rawY / length;
            session.gameInput(STICK, stickX, stickY, directions);
        }

        private void release() {
            video.cancelContacts();
            // Forgets all owning fingers, the stick position and any pending tap.
            owners.clear(); last.clear(); stickX = stickY = 0; lookTapBegan = -1;
            clearGesture();
            if (!editing) session.gameInput(0, 0, 0, 0);
            invalidate();
        }

        /**
         * Ends only the editor gesture. selectedId is left alone.
         */
        private void clearGesture() {
            drag = null; dragFinger = pinchFinger = -1; pinchSize = 0; moved = false;
        }

        private Control selectedControl() {
            for (Control control : controls) if (control.id == selectedId) return control;
            return null;
        }

        /** Tap selects, a second tap edits, drag moves, two fingers resize. */
        private boolean editorTouch(MotionEvent event) {
            // dragFinger stays -1 after a gesture ends, so later events are ignored until the next
            // first-finger down.
            int action = event.getActionMasked(), index = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN) {
                clearGesture(); downX = event.getX() / density; downY = event.getY() / density;
                drag = hit(downX, downY); dragFinger = event.getPointerId(0);
                // tapToEdit is set only when the touch lands on the already selected control, so
                // the second tap opens the editor. An up with no control hit clears the selection.
                tapToEdit = drag != null && drag.id == selectedId;
                if (drag != null) selectedId = drag.id;
            } else if (dragFinger < 0) return true;
            else if (action == MotionEvent.ACTION_POINTER_DOWN && pinchFinger < 0) {
                // A second finger starts a pinch. The target is the dragged control, else the
                // selected one, else the control under the midpoint, else the one under the second
                // finger.
                int primary = event.findPointerIndex(dragFinger);
                float firstX = event.getX(primary) / density, firstY = event.getY(primary) / density;
                float secondX = event.getX(index) / density, secondY = event.getY(index) / density;
                if (drag == null) drag = selectedControl();
                if (drag == null) drag = hit((firstX + secondX) / 2, (firstY + secondY) / 2);
                if (drag == null) drag = hit(secondX, secondY);
                pinchFinger = event.getPointerId(index);
                // The span is at least 1dp so the size ratio never divides by zero.
                pinchSpan = Math.max(1, (float) Math.hypot(firstX - secondX, firstY - secondY));
                // Resetting moved stops the pinch from also moving the control. With no target,
                // the pinch is tracked but resizes nothing.
                moved = false; if (drag != null) {
                    selectedId = drag.id; pinchSize = drag.size;
                }
            } else if (pinchFinger >= 0) {
                int first = event.findPointerIndex(dragFinger), second = event.findPointerIndex(pinchFinger);
                // Only lifting one of the two pinch fingers ends the pinch, and other fingers are
                // ignored.
                boolean ending = action == MotionEvent.ACTION_POINTER_UP &&
                        (index == first || index == second);
                if (drag != null && first >= 0 && second >= 0 &&
                        (action == MotionEvent.ACTION_MOVE || ending)) {
                    // The new size scales by the span ratio and is clamped. At size 100, fingers
                    // going from 80dp to 120dp apart give 150, or maxSize if that is lower.
                    double span = Math.hypot(event.getX(first) - event.getX(second),
                            event.getY(first) - event.getY(second)) / density;
                    pinchSize = Math.max(minSize, Math.min(maxSize,
                            (int) Math.round(drag.size * span / pinchSpan)));
                    // During moves only pinchSize changes, for drawing. One resize is sent at the
                    // end, and only if the size changed.
                    if (ending && pinchSize != drag.size)
                        apply("resize", drag.id, 0, "", 0, 0, pinchSize);
                }
                // The remaining finger is not tracked afterward, so nothing more happens until a
                // fresh down.
                if (ending) clearGesture();
            } else if (drag != null) {
                // Moves look up the drag finger, while up events use the action index. A move or
                // lift of any other finger is ignored.
                int primary = action == MotionEvent.ACTION_MOVE ?
                        event.findPointerIndex(dragFinger) : index;
                if (primary < 0 || event.getPointerId(primary) != dragFinger) return true;
                float x = event.getX(primary) / density, y = event.getY(primary) / density;
                // moved stays true once the distance in physical pixels exceeds the system touch
                // slop.
                moved |= Math.hypot(x - downX, y - downY) * density >
                        ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // The new center is the original center plus the finger offset since down.
                if (moved) { dragX = drag.x + x - downX; dragY = drag.y + y - downY; }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    // A drag sends one move at the end. A stationary tap on the already selected
                    // control opens its editor.
                    if (moved) apply("move", drag.id, 0, "", dragX, dragY, 0);
                    else if (tapToEdit) editControl(drag);
                    clearGesture();
                }
            }
            else if (action == MotionEvent.ACTION_UP) { selectedId = 0; clearGesture(); }
            invalidate();
            return true;
        }

        /** Look owns the camera; otherwise a held LMB control, then an RMB control. */
        private int camera() {
            // Look has priority. After it, the first held LMB control, then the first held RMB
            // control. -1 means nothing drives the camera.
            if (owners.indexOfKey(LOOK) >= 0) return LOOK;
            for (int key = -1; key >= -2; key--)
                for (Control control : controls)
                    if (control.key == key && owners.indexOfKey(control.id) >= 0)
                        return control.id;
            return -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked(), index = event.getActionIndex();
            int finger = event.getPointerId(index);
            // Cancel releases everything in both play and edit mode.
            if (action == MotionEvent.ACTION_CANCEL) {
                release();
                return true;
            }
            if (editing) return editorTouch(event);
            // Position of the finger that went down or up. During moves, each owner's finger is
            // looked up on its own.
            float x = event.getX(index) / density, y = event.getY(index) / density;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                Control control = hit(x, y);
                // A finger outside every control may be taken as a native
                // desktop touch instead of becoming a Look owner.
                if (control == null && event.getToolType(index) ==
                        MotionEvent.TOOL_TYPE_FINGER &&
                        video.handleNativeTouch(event)) return true;
                // A finger on no control becomes the Look owner.
                int id = control == null ? LOOK : control.id;
                // A control or Look already held by another finger ignores the new finger.
                if (owners.indexOfKey(id) >= 0) return true;
                owners.put(id, finger); last.put(id, new PointF(x, y));
                if (id == LOOK && event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER &&
                        video.acceptsGameTaps())
                    // A short, stationary Look touch may later become a tap.
                    lookTapBegan = event.getEventTime();
                // The stick reacts at once. Other controls send a press with value 1 and their
                // bound key.
                if (id == STICK) stick(control, x, y);
                else if (control != null) session.gameInput(id, 1, 0, control.key);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Every move is also offered to the video so native desktop touches it holds keep
                // moving.
                video.handleNativeTouch(event);
                // Computed once before the loop, so a held LMB or RMB control can turn its finger
                // movement into camera input.
                int activeCamera = camera();
                for (int activeIndex = 0; activeIndex < owners.size(); activeIndex++) {
                    int id = owners.keyAt(activeIndex);
                    int pointer = event.findPointerIndex(owners.valueAt(activeIndex));
                    if (pointer < 0) continue;
                    float currentX = event.getX(pointer) / density;
                    float currentY = event.getY(pointer) / density;
                    PointF previous = last.get(id);
                    // Once Look exceeds the tap slop, cancel tap promotion and
                    // start moving the camera.
                    if (id == LOOK && lookTapBegan >= 0) {
                        // Moves within 6dp are skipped without updating previous. The first camera
                        // delta after the slop therefore covers the whole distance from the down
                        // point.
                        if (Math.hypot(currentX - previous.x, currentY - previous.y) <= TAP_SLOP_DP)
                            continue;
                        lookTapBegan = -1;
                    }
                    // Relies on the stick being the first entry in controls.
                    if (id == STICK)
                        stick(controls.get(0), currentX, currentY);
                    // Camera deltas are doubled, so a 3dp move sends 6.
                    if (id == activeCamera && (currentX != previous.x || currentY != previous.y))
                        session.gameInput(LOOK, (currentX - previous.x) * 2,
                                (currentY - previous.y) * 2, 0);
                    previous.set(currentX, currentY);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // A lifted finger that owns nothing is passed to the video as a possible native
                // touch.
                index = owners.indexOfValue(finger);
                if (index < 0) {
                    video.handleNativeTouch(event);
                    invalidate();
                    return true;
                }
                int id = owners.keyAt(index);
                // last still holds the down point here. Within 400 ms and 6dp, the tap is sent at
                // that point in physical pixels.
                if (id == LOOK && lookTapBegan >= 0) {
                    PointF origin = last.get(id);
                    // A quick, stationary Look touch is sent as a tap.
                    if (event.getEventTime() - lookTapBegan <= 400 &&
                            Math.hypot(x - origin.x, y - origin.y) <= TAP_SLOP_DP)
                        video.sendGameTap(origin.x * density, origin.y * density);
                    lookTapBegan = -1;
                }
                // The stick snaps back to the center. Every control except Look gets a release
                // input with value 0.
                owners.removeAt(index); last.remove(id);
                if (id == STICK) stickX = stickY = 0;
                if (id != LOOK) session.gameInput(id, 0, 0, 0);
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Controls store dp, so scaling the canvas lets everything below draw in dp.
            canvas.scale(density, density);
            for (Control control : controls) {
                boolean selected = editing && selectedId == control.id;
                // A selected control previews the pinch size and scales its radius to match:
                // radius 40 at size 100 with pinch 150 draws 60.
                int size = selected && pinchSize > 0 ? pinchSize : control.size;
                float radius = control.radius * size / control.size, scale = size / 100f;
                // Only the dragged control, and only after it has moved, draws at the live drag
                // position.
                float centerX = moved && control == drag ? dragX : control.x;
                float centerY = moved && control == drag ? dragY : control.y;
                paint.setStyle(Paint.Style.FILL);
                // The fill shows the state: selected, held by a finger, or idle.
                paint.setColor(selected ? 0xE0202020 :
                        owners.indexOfKey(control.id) >= 0 ? 0xBE335D79 : 0x88404448);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The selected control gets a thick black ring under a thin gold one so the
                // outline shows on any background.
                if (selected) {
                    paint.setStrokeWidth(6); paint.setColor(Color.BLACK);
                    canvas.drawCircle(centerX, centerY, radius, paint);
                }
                paint.setStrokeWidth(selected ? 3 : 1);
                paint.setColor(selected ? 0xFFFFD341 : 0xBBFFFFFF);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                if (control.id == STICK) {
                    paint.setColor(0xAAEEEEEE);
                    // The knob sits up to 32dp times scale from the center, with radius 17dp times
                    // scale.
                    canvas.drawCircle(centerX + stickX * 32 * scale,
                            centerY + stickY * 32 * scale, 17 * scale, paint);
                } else {
                    String label = keyName(control.key);
                    paint.setColor(Color.WHITE);
                    // Smaller text keeps long key names inside the circle.
                    paint.setTextSize((label.length() > 6 ? 9 : 13) * scale);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Shifting by half of ascent plus descent centers the text vertically on the
                    // circle.
                    canvas.drawText(label, centerX, centerY -
                            (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
            // A 48×20dp size badge sits above the selected control.
            Control selected = editing ? selectedControl() : null;
            if (selected != null) {
                int size = pinchSize > 0 ? pinchSize : selected.size;
                float centerX = moved && selected == drag ? dragX : selected.x;
                float centerY = moved && selected == drag ? dragY : selected.y;
                float labelWidth = 48, labelHeight = 20;
                // The badge is kept inside the view horizontally: with a 360dp view and center
                // 350, left becomes min(312, 326) = 312.
                float left = Math.max(0, Math.min(getWidth() / density - labelWidth, centerX - labelWidth / 2));
                // top is floored at 0 so the badge never goes above the view.
                float top = Math.max(0, centerY - selected.radius * size / selected.size - labelHeight);
                paint.setColor(Color.BLACK);
                canvas.drawRoundRect(left, top, left + labelWidth, top + labelHeight, 6, 6, paint);
                paint.setColor(0xFFFFD341); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(13);
                canvas.drawText(size + "%", left + labelWidth / 2,
                        top + labelHeight / 2 - (paint.ascent() + paint.descent()) / 2, paint);
            }
            canvas.restore();
        }
    }
}
