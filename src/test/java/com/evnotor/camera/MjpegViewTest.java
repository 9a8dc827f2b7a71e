/*
 * Feeds MjpegView a hand-built multipart MJPEG HTTP response from a one-connection loopback
 * server, then checks which frames reach the listener. The server thread reads the request
 * headers, writes the whole byte stream and closes the socket. The listener counts sucess and
 * error calls and collects bitmaps in a thread-safe list, because they arrive off the test thread.
 * The test waits for the first error, which the closed stream causes, and only then asserts on the
 * frames.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evnotor.camera.record.MjpegView;
import com.evnotor.camera.record.MjpegViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegViewTest {

    /**
     * One stream: a part with Content-Length, an undecodable part and a part without a length,
     * then the closing boundary. The bad part is skipped and the end of the stream is an error.
     */
    @Test
    public void badPartIsSkippedAndTheNextFrameStillArrives() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] first = Files.readAllBytes(WifiCameraTest.jpeg(320, 240, 0xFFFF0000).toPath());
        byte[] third = Files.readAllBytes(WifiCameraTest.jpeg(160, 120, 0xFF00FF00).toPath());
        // The first part carries Content-Length, so its body can be read by count. The response
        // header names the boundary "frame", and every later delimiter repeats it.
        stream.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                + "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n").getBytes());
        stream.write(first);
        // The second part has a content type but no length, and its body does not decode. The
        // third part has neither, so its end can only be found at the next boundary.
        stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\nnot a jpeg\r\n--frame\r\n\r\n".getBytes());
        stream.write(third);
        stream.write("\r\n--frame--\r\n".getBytes());
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection the view opens.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Consumes the request line and headers up to the blank line before replying. If
                // the client closes early, readLine returns null, which throws and ends the thread
                // silently.
                while (!in.readLine().isEmpty()) { }
                s.getOutputStream().write(stream.toByteArray());
            } catch (Exception ignored) {
            }
        }).start();

        List<Bitmap> frames = new CopyOnWriteArrayList<>();
        AtomicInteger sucess = new AtomicInteger();
        AtomicInteger error = new AtomicInteger();
        MjpegView view = new MjpegView(RuntimeEnvironment.getApplication(), new MjpegViewListener() {
            @Override public void sucess() { sucess.incrementAndGet(); }
            @Override public void hasBitmap(Bitmap frame) { frames.add(frame); }
            @Override public void error() { error.incrementAndGet(); }
        });
        view.setSource("http://127.0.0.1:" + server.getLocalPort() + "/?action=stream");
        // Frames and counters are read only after the error that the closed stream raises, so all
        // delivered frames are already in the list.
        assertTrue(WifiCameraTest.waitFor(() -> error.get() > 0, 10));
        server.close();

        // Only two frames arrive because the undecodable part is dropped, so indexes 0 and 1 are
        // the 320- and 160-wide images in stream order. sucess fires once, and getBitmap keeps the
        // last frame.
        assertEquals(2, frames.size());
        assertEquals(320, frames.get(0).getWidth());
        assertEquals(160, frames.get(1).getWidth());
        assertEquals(1, sucess.get());
        assertEquals(160, view.getBitmap().getWidth());
    }
}
