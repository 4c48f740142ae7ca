/*
 * Plays the host's side of the app's connection in tests. A loopback server socket on a free port
 * accepts each connection on its own daemon thread, writes one "platform <name>" line to it, then
 * queues every line the app sends. start points MainActivity at that port through the "host" extra
 * and waits for a connection and for the keyboard's hostPlatform field to leave "unknown". expect,
 * quiet and clear then read or empty the one line queue that all connections feed, and close ends
 * the accept loop.
 */
package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A loopback peer in the host's place: it reports a platform and collects the app's lines. */
final class HostPeer implements Closeable {
    /**
     * Bound to port 0 on loopback, so the system picks a free port; start reads it back with
     * getLocalPort.
     */
    private final ServerSocket server;
    /**
     * Unbounded, so reader threads never block on add; lines from several connections share it.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Starts at zero and gains one permit per connection, released only after the platform line is
     * flushed.
     */
    private final Semaphore connections = new Semaphore(0);

    HostPeer(String platform) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                // Runs until close makes accept throw, which leaves through the catch below.
                while (true) {
                    Socket client = server.accept();
                    // One reader per client, so a later connection is served even while an earlier
                    // one is still open.
                    Thread reader = new Thread(() -> serve(client, platform));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // The test is over.
            }
        });
        // A daemon thread does not keep the test JVM alive after the run.
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client, String platform) {
        // Naming client in the resources closes the socket once the app ends the stream or reading
        // fails.
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(
                client.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            out.write("platform " + platform + "\n");
            out.flush();
            connections.release();
            // readLine returns null when the app closes its side, which ends this reader.
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (IOException ignored) {
            // The app closed the connection.
        }
    }

    /** Starts MainActivity against this peer and waits until the host's platform reached it. */
    ActivityController<MainActivity> start(Intent intent) throws Exception {
        // setClass overrides any component on the caller's intent, while its extras, such as
        // layout_text, are kept.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("host", "127.0.0.1:" + server.getLocalPort());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Fails the test if no connection has been greeted within 5 seconds.
        assertTrue(connections.tryAcquire(5, TimeUnit.SECONDS));
        awaitPlatform(controller.get());
        return controller;
    }

    /** Runs the main looper until the session's reader thread has handed on the platform. */
    static void awaitPlatform(MainActivity activity) throws Exception {
        RemoteKeyboard keyboard = AppTest.find(activity.getWindow().getDecorView(),
                RemoteKeyboard.class);
        Field platform = RemoteKeyboard.class.getDeclaredField("hostPlatform");
        platform.setAccessible(true);
        // Polls every 5 ms for up to 5 s, idling the main looper each turn so posted work runs; a
        // timeout ends the loop without failing.
        for (long end = System.currentTimeMillis() + 5000; platform.get(keyboard).equals("unknown")
                && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next lines the app sends, in order. */
    void expect(String... expected) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Stops at the first 5 s timeout, so a missing line fails the assertion as a shorter list
        // instead of hanging. For example, expecting "a" and "b" when only "a" comes compares [a,
        // b] with [a].
        for (int index = 0; index < expected.length; index++) {
            String line = lines.poll(5, TimeUnit.SECONDS);
            if (line == null) break;
            got.add(line);
        }
        assertEquals(Arrays.asList(expected), got);
    }

    /** Asserts that the app sends nothing more for a short while. */
    void quiet() throws InterruptedException {
        // Any line arriving within 300 ms fails the test.
        assertEquals(null, lines.poll(300, TimeUnit.MILLISECONDS));
    }

    void clear() {
        lines.clear();
    }

    @Override
    public void close() throws IOException {
        // Ends the accept loop; connections already accepted stay open until the app closes them.
        server.close();
    }
}
