package com.nortavo.game.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A service that processes each transfer request Intent by opening a
 * socket connection with the WiFi Direct group owner and writing the file at "file_url" to it.
 */
public class FileTransferService extends IntentService {

    public FileTransferService(String name) {
        super(name);
    }

    /**
     * The system creates services through the public no-argument constructor.
     */
    public FileTransferService() {
        super("FileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        getApplicationContext();
        // Only the SEND_FILE action is handled; any other action returns without connecting.
        if (intent.getAction().equals("com.example.android.wifidirect.SEND_FILE")) {
            String fileUri = intent.getExtras().getString("file_url");
            String host = intent.getExtras().getString("go_host");
            Socket socket = new Socket();
            // A missing go_port reads as 0.
            int port = intent.getExtras().getInt("go_port");

            try {
                Log.d(LudoMenu.TAG, "Opening client socket - ");
                // Binding to null picks an ephemeral local port and any local address.
                socket.bind(null);

                // Gives up after 5000 ms. A timeout is an IOException and is logged below.
                socket.connect((new InetSocketAddress(host, port)), 5000);

                Log.d(LudoMenu.TAG, "Client socket - " + socket.isConnected());
                OutputStream outputStream = socket.getOutputStream();

                InputStream inputStream;
                // The content that file_url names (a file: or content: URI) is written. Without
                // file_url, the connection is still made but no bytes are sent.
                if (fileUri != null) {
                    inputStream = getContentResolver().openInputStream(Uri.parse(fileUri));
                } else {
                    inputStream = new ByteArrayInputStream("".getBytes());
                }

                StreamUtils.copyStream(inputStream, outputStream);
                Log.d(LudoMenu.TAG, "Client: Data written");
            } catch (IOException e) {
                Log.e(LudoMenu.TAG, e.getMessage());
            } finally {
                if (socket != null) {
                    if (!socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        }
    }

}
