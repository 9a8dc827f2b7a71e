/*
 * Stand-in for the WiFi endoscope camera device: a small MJPEG-over-HTTP server on the loopback
 * address that answers the camera URL with a multipart/x-mixed-replace stream of JPEG frames read
 * from the image files it is given, as the camera answers http://192.168.1.1:8080/?action=stream.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves GET of the URL's path and query with the frames, one after another in a loop, five a
 * second, each connection on its own thread; other paths get 404. stop() closes the listening
 * socket and every open connection, which ends their threads.
 */
public class MjpegCameraServer {
    private static final String BOUNDARY = "evnotorframe";
    private final int port;
    private final String path;
    private final List<File> files;
    private final List<Socket> clients = new ArrayList<>();
    private List<byte[]> frames;
    private ServerSocket server;
    private volatile boolean running;

    public MjpegCameraServer(String url, List<File> files) throws IOException {
        URL u = new URL(url);
        this.port = u.getPort();
        this.path = u.getFile().isEmpty() ? "/" : u.getFile();
        this.files = files;
    }

    public void start() throws IOException {
        frames = new ArrayList<>();
        for (File f : files) {
            frames.add(Files.readAllBytes(f.toPath()));
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Only the URL's port is used: the host is ignored, and the server listens on loopback
        // alone rather than on the camera's own address.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    synchronized (clients) {
                        clients.add(s);
                    }
                    Thread t = new Thread(() -> serve(s), "camera-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "camera-server");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            // Request headers are skipped unread. Only the request line decides between the stream
            // and 404, and it must match the method and the exact path with its query.
            if (request == null || !request.startsWith("GET " + path + " HTTP/")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary="
                    + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int i = 0; running; i = (i + 1) % frames.size()) {
                byte[] jpeg = frames.get(i);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Each connection starts again at the first frame and keeps its own 200 ms pace,
                // so two viewers are not shown the same frame at once.
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client left or stop() closed the connection
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }
}
