package cn.belbezo.mobile;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the host: one UTF-8 line a message. Lines are written in order from one
 * background thread; the host's platform is read on another and handed to the main thread.
 */
final class NativeSession implements SessionControls.Actions {
    private static final float DEAD_ZONE = 0.35f;
    private final String host;
    private final boolean layoutText;
    private final Consumer<String> platform;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile boolean closed;
    private Writer out;
    /** Keys held by each control id, and the stick's direction keys in the order ↑ ← ↓ →. */
    private final SparseIntArray pressed = new SparseIntArray();
    private final int[] held = new int[4];
    private float lookX, lookY;

    /** host is "name:port", or null for no connection. */
    NativeSession(String host, boolean layoutText, Consumer<String> platform) {
        this.host = host;
        this.layoutText = layoutText;
        this.platform = platform;
        if (host != null) writer.execute(this::connect);
    }

    private void connect() {
        try {
            int colon = host.lastIndexOf(':');
            Socket connected = new Socket(host.substring(0, colon),
                    Integer.parseInt(host.substring(colon + 1)));
            out = new OutputStreamWriter(connected.getOutputStream(), StandardCharsets.UTF_8);
            socket = connected;
            if (closed) { connected.close(); return; }
            Thread reader = new Thread(() -> read(connected), "host-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException error) {
            closed = true;
        }
    }

    private void read(Socket connected) {
        Handler main = new Handler(Looper.getMainLooper());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                connected.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                if (line.startsWith("platform ")) {
                    String name = line.substring(9);
                    main.post(() -> platform.accept(name));
                }
        } catch (IOException ignored) {
            // The connection ended; close() or a failed write already dropped the session.
        }
    }

    /** Queues one line; false when there is no address or the connection is gone. */
    private boolean send(String line) {
        if (host == null || closed) return false;
        writer.execute(() -> {
            if (out == null) return;
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException error) {
                closed = true;
            }
        });
        return true;
    }

    void close() {
        closed = true;
        writer.execute(() -> {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        });
        writer.shutdown();
    }

    private void keyEvent(int code, boolean down) {
        send("key " + code + (down ? " down" : " up"));
    }

    /** Negative keys are mouse buttons: -1 left, -2 right, any other negative middle. */
    private void press(int key, boolean down) {
        if (key >= 0) keyEvent(key, down);
        else send("button " + (key == -1 ? "left" : key == -2 ? "right" : "middle")
                + (down ? " down" : " up"));
    }

    /**
     * Game control input. id 1 is the stick (x, y its vector, key the four direction keys one
     * byte each); id 2 a relative mouse move in pixels; id 0 releases everything; any other id
     * presses its key while x is 1 and releases it at 0.
     */
    void gameInput(int id, float x, float y, int key) {
        if (id == 0) {
            for (int index = 0; index < pressed.size(); index++) press(pressed.valueAt(index), false);
            pressed.clear();
            gameInput(STICK, 0, 0, 0);
            lookX = lookY = 0;
        } else if (id == STICK) {
            boolean[] want = {y < -DEAD_ZONE, x < -DEAD_ZONE, y > DEAD_ZONE, x > DEAD_ZONE};
            for (int index = 0; index < 4; index++) {
                int code = want[index] ? key >>> index * 8 & 0xFF : 0;
                if (held[index] == code) continue;
                if (held[index] != 0) keyEvent(held[index], false);
                if (code != 0) keyEvent(code, true);
                held[index] = code;
            }
        } else if (id == 2) {
            // Fractions carry over so that a slow drag still moves the mouse.
            lookX += x; lookY += y;
            int dx = (int) lookX, dy = (int) lookY;
            lookX -= dx; lookY -= dy;
            if (dx != 0 || dy != 0) send("move " + dx + " " + dy);
        } else if (x == 1) {
            if (pressed.indexOfKey(id) >= 0) return;
            pressed.put(id, key);
            press(key, true);
        } else if (pressed.indexOfKey(id) >= 0) {
            press(pressed.get(id), false);
            pressed.delete(id);
        }
    }

    /** A click at x, y given as fractions of the desktop. */
    void click(float x, float y) {
        send(String.format(Locale.ROOT, "click %.4f %.4f", x, y));
    }

    /** action is down, move, up or cancel; x, y are fractions of the desktop. */
    void touch(int contact, String action, float x, float y) {
        send(String.format(Locale.ROOT, "touch %d %s %.4f %.4f", contact, action, x, y));
    }

    @Override
    public boolean textEdit(int removedBefore, String insert) {
        return send("edit " + removedBefore + " " + JSONObject.quote(insert));
    }

    @Override
    public void key(int code) {
        keyEvent(code, true);
        keyEvent(code, false);
    }

    @Override
    public void secureAttention() {
        send("sas");
    }

    @Override
    public void chord(int key, int[] modifiers) {
        for (int modifier : modifiers) keyEvent(modifier, true);
        key(key);
        for (int index = modifiers.length - 1; index >= 0; index--)
            keyEvent(modifiers[index], false);
    }

    @Override
    public void text(String text) {
        send("text " + JSONObject.quote(text));
    }

    @Override
    public boolean layoutTextEnabled() {
        return layoutText;
    }

    // The game layout engine behind GamePadView's editor and layout profiles.

    private static final int STICK = 1, MAX_BUTTONS = 12, MAX_PROFILES = 8;
    private static final int MIN_SIZE = 50, MAX_SIZE = 200;
    /** Bindable keyboard keys: Windows virtual-key codes and labels, in the key dialog's order. */
    private static final Map<Integer, String> KEYS = new LinkedHashMap<>();

    static {
        for (char letter = 'A'; letter <= 'Z'; letter++) KEYS.put((int) letter, "" + letter);
        for (char digit = '0'; digit <= '9'; digit++) KEYS.put((int) digit, "" + digit);
        int[] codes = {32, 13, 9, 27, 16, 17, 18, 8, 38, 37, 40, 39};
        String[] labels = {"Space", "Enter", "Tab", "Esc", "Shift", "Ctrl", "Alt", "⌫",
                "↑", "←", "↓", "→"};
        for (int index = 0; index < codes.length; index++) KEYS.put(codes[index], labels[index]);
        for (int number = 1; number <= 12; number++) KEYS.put(111 + number, "F" + number);
    }

    /**
     * Applies one layout operation (UTF-8 JSON) and returns the snapshot as JSON. The state in
     * "saved" is {active, profiles: [{name, dirs, controls: [{id, key, size, x, y}]}]} with
     * centres as fractions of the view, so a layout survives rotation; only the reply clamps
     * them into the current view, which keeps "saved" unchanged by a mere resize.
     */
    static String gameLayout(byte[] request) {
        try {
            JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
            double w = in.getDouble("w"), h = in.getDouble("h");
            JSONObject state, reply;
            try {
                state = new JSONObject(in.getString("saved"));
                snapshot(state, w, h);
            } catch (JSONException unreadable) {
                state = defaults(in.getInt("first"), in.getInt("second"), w, h);
            }
            // Rebuilding from this text restores a refused operation's partial edits exactly.
            String before = state.toString();
            try {
                edit(state, in, w, h);
                reply = snapshot(state, w, h);
            } catch (JSONException refused) {
                state = new JSONObject(before);
                reply = snapshot(state, w, h);
            }
            JSONArray keys = new JSONArray();
            for (Map.Entry<Integer, String> key : KEYS.entrySet())
                keys.put(new JSONObject().put("key", key.getKey()).put("label", key.getValue()));
            // org.json keeps insertion order, so an unchanged state serialises to the same bytes.
            return reply.put("saved", state.toString()).put("keys", keys).toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid game layout request", error);
        }
    }

    private static JSONObject defaults(int first, int second, double w, double h)
            throws JSONException {
        // Stick at the lower left; the two action buttons at the lower right, one above the other.
        JSONArray controls = new JSONArray().put(control(STICK, 0, 96 / w, 1 - 96 / h))
                .put(control(3, first, 1 - 72 / w, 1 - 72 / h))
                .put(control(4, second, 1 - 72 / w, 1 - 152 / h));
        // The first profile is named in the device's language; the user may rename it.
        JSONObject profile = new JSONObject().put("name", L10n.tr("默认"))
                .put("dirs", new JSONArray(new int[]{87, 65, 83, 68})).put("controls", controls);
        return new JSONObject().put("active", 0).put("profiles", new JSONArray().put(profile));
    }

    private static JSONObject control(int id, int key, double x, double y) throws JSONException {
        return new JSONObject().put("id", id).put("key", key).put("size", 100)
                .put("x", x).put("y", y);
    }

    /** Changes state as the request's op says; throws JSONException when a rule refuses it. */
    private static void edit(JSONObject state, JSONObject in, double w, double h)
            throws JSONException {
        JSONArray profiles = state.getJSONArray("profiles");
        int active = state.getInt("active"), id = in.getInt("id"), key = in.getInt("key");
        JSONObject profile = profiles.getJSONObject(active);
        JSONArray controls = profile.getJSONArray("controls");
        String name = in.getString("name");
        // An unknown control id gives index -1, which getJSONObject refuses as out of range.
        switch (in.getString("op")) {
            case "":
                return;
            case "select":
                require(id >= 0 && id < profiles.length());
                state.put("active", id);
                return;
            case "copy":
                require(profiles.length() < MAX_PROFILES && freeName(profiles, name));
                profiles.put(new JSONObject(profile.toString()).put("name", name));
                state.put("active", profiles.length() - 1);
                return;
            case "rename":
                require(freeName(profiles, name));
                profile.put("name", name);
                return;
            case "deleteProfile":
                require(profiles.length() > 1);
                profiles.remove(active);
                state.put("active", Math.max(0, active - 1));
                return;
            case "add": {
                require(controls.length() - 1 < MAX_BUTTONS && bindable(key));
                int free = 3;
                while (index(controls, free) >= 0) free++;
                controls.put(control(free, key, 0.5, 0.5));
                return;
            }
            case "remove":
                require(id != STICK && index(controls, id) >= 0);
                controls.remove(index(controls, id));
                return;
            case "bind":
                require(id != STICK && bindable(key));
                controls.getJSONObject(index(controls, id)).put("key", key);
                return;
            case "direction":
                // Only keyboard keys: the caller packs the four codes one unsigned byte each.
                require(id >= 0 && id < 4 && KEYS.containsKey(key));
                profile.getJSONArray("dirs").put(id, key);
                return;
            case "move": {
                JSONObject control = controls.getJSONObject(index(controls, id));
                double radius = radius(control);
                control.put("x", clamp(in.getDouble("x"), radius, w) / w)
                        .put("y", clamp(in.getDouble("y"), radius, h) / h);
                return;
            }
            case "resize":
                controls.getJSONObject(index(controls, id))
                        .put("size", Math.max(MIN_SIZE, Math.min(MAX_SIZE, in.getInt("size"))));
                return;
            default:
                require(false);
        }
    }

    /** The reply without saved and keys; reading the whole active profile also validates it. */
    private static JSONObject snapshot(JSONObject state, double w, double h) throws JSONException {
        JSONArray profiles = state.getJSONArray("profiles"), names = new JSONArray();
        for (int index = 0; index < profiles.length(); index++)
            names.put(profiles.getJSONObject(index).getString("name"));
        int active = state.getInt("active");
        JSONObject profile = profiles.getJSONObject(active);
        JSONArray controls = profile.getJSONArray("controls"), shown = new JSONArray();
        for (int index = 0; index < controls.length(); index++) {
            JSONObject control = controls.getJSONObject(index);
            double radius = radius(control);
            shown.put(new JSONObject().put("id", control.getInt("id"))
                    .put("key", control.getInt("key")).put("size", control.getInt("size"))
                    .put("radius", radius)
                    .put("x", clamp(control.getDouble("x") * w, radius, w))
                    .put("y", clamp(control.getDouble("y") * h, radius, h)));
        }
        return new JSONObject().put("active", active).put("minSize", MIN_SIZE)
                .put("maxSize", MAX_SIZE).put("canAdd", controls.length() - 1 < MAX_BUTTONS)
                .put("canCopy", profiles.length() < MAX_PROFILES).put("names", names)
                .put("dirs", profile.getJSONArray("dirs")).put("controls", shown);
    }

    private static double radius(JSONObject control) throws JSONException {
        return (control.getInt("id") == STICK ? 56 : 32) * control.getInt("size") / 100.0;
    }

    /** A centre coordinate that keeps the whole circle inside a view side of this length. */
    private static double clamp(double centre, double radius, double side) {
        return Math.max(radius, Math.min(side - radius, centre));
    }

    private static int index(JSONArray controls, int id) throws JSONException {
        for (int index = 0; index < controls.length(); index++)
            if (controls.getJSONObject(index).getInt("id") == id) return index;
        return -1;
    }

    private static boolean bindable(int key) {
        // Negative codes are the mouse buttons GamePadView offers: -1 left, -2 right, -3 middle.
        return KEYS.containsKey(key) || key >= -3 && key <= -1;
    }

    private static boolean freeName(JSONArray profiles, String name) throws JSONException {
        for (int index = 0; index < profiles.length(); index++)
            if (profiles.getJSONObject(index).getString("name").equals(name)) return false;
        return !name.isEmpty() && name.getBytes(StandardCharsets.UTF_8).length <= 64;
    }

    private static void require(boolean rule) throws JSONException {
        if (!rule) throw new JSONException("refused");
    }
}
