// Stand-in for the remote computer's host server, which is outside this app. It listens on this
// machine's loopback only, tells each connection its platform and prints each line it receives.
// Run: java stubs/RemoteHost.java PORT [PLATFORM]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class RemoteHost {
    public static void main(String[] args) throws Exception {
        String platform = args.length > 1 ? args[1] : System.getProperty("os.name");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, platform)).start();
            }
        }
    }

    private static void serve(Socket client, String platform) {
        System.out.println("connected " + client.getRemoteSocketAddress());
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(
                client.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            out.write("platform " + platform + "\n");
            out.flush();
            for (String line; (line = in.readLine()) != null; ) System.out.println(line);
        } catch (Exception error) {
            System.out.println("error " + error);
        }
        System.out.println("disconnected");
    }
}
