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
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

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
            gameInput(1, 0, 0, 0);
            lookX = lookY = 0;
        } else if (id == 1) {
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

    // ---- Game layout engine (owned by the layout work; edit only between these markers) ----

    /** Applies one layout operation (UTF-8 JSON) and returns the snapshot as JSON. */
    static String gameLayout(byte[] request) {
        throw new UnsupportedOperationException("layout engine not written yet");
    }

    // ---- End of the game layout engine ----
}
