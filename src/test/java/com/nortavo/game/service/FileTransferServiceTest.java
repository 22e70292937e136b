/*
 * Runs FileTransferService under Robolectric and checks what reaches the other end of its socket.
 * sendFile builds the explicit SEND_FILE intent with the file URI, a loopback host and a port. The
 * first test binds a loopback ServerSocket, delivers the intent to the service and compares the
 * bytes the server receives with the temp file's content. The second test points the service at a
 * port with no listener and expects an ERROR log under LudoMenu.TAG mentioning "refused" instead
 * of a thrown exception.
 */
package com.nortavo.game.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nortavo.game.LudoMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class FileTransferServiceTest {

    private static Intent sendFile(String url, int port) {
        return new Intent("com.example.android.wifidirect.SEND_FILE")
                .setClassName(RuntimeEnvironment.getApplication(), FileTransferService.class.getName())
                .putExtra("file_url", url).putExtra("go_host", "127.0.0.1").putExtra("go_port", port);
    }

    @Test
    public void sendFileWritesTheFilesContentToTheGroupOwnersSocket() throws Exception {
        // Each content gets its own temp file and its own server, so a connection left over from
        // one round cannot satisfy the next round's assertion.
        for (String content : new String[]{"red:4,17,home green:0,0", "blue:52"}) {
            java.io.File file = java.io.File.createTempFile("board", ".txt");
            java.nio.file.Files.write(file.toPath(), content.getBytes("UTF-8"));
            // Port 0 lets the system choose a free port, and the backlog of one allows a single
            // pending connection from the service.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // accept() throws SocketTimeoutException after ten seconds, so a service that
                // never connects fails the test instead of hanging it.
                server.setSoTimeout(10000);
                Application app = RuntimeEnvironment.getApplication();
                app.startService(sendFile(android.net.Uri.fromFile(file).toString(), server.getLocalPort()));
                // Under Robolectric, startService only records the intent. It is read back here
                // and delivered by hand through an IntentService controller as start id 1 with no
                // flags.
                Intent started = shadowOf(app).getNextStartedService();
                Robolectric.buildIntentService(FileTransferService.class, started).create().startCommand(0, 1);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    // transferTo reads until end of stream, so the assertion sees the whole file
                    // only once the service closes its end of the socket.
                    in.transferTo(received);
                }
                assertEquals(content, received.toString("UTF-8"));
            }
        }
    }

    @Test
    public void aRefusedConnectionIsLoggedAndTheServiceReturns() throws Exception {
        int port;
        // The socket is opened only to borrow a free port and is closed at once, so the service's
        // later connect to that port is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        FileTransferService service = Robolectric.buildIntentService(FileTransferService.class).create().get();
        // onHandleIntent is called directly, so the failure happens before the next line and its
        // log entry can be read right away.
        service.onHandleIntent(sendFile("content://x", port));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LudoMenu.TAG)) {
            // The flag is OR'ed over every entry, so one ERROR entry containing "refused" passes
            // no matter what else was logged under the tag.
            logged |= item.type == android.util.Log.ERROR && item.msg.contains("refused");
        }
        assertTrue(logged);
    }
}
