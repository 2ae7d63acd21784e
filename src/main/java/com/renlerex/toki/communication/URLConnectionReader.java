/*
 * Keeps a long-lived HTTP read open on a background thread and turns each line of the response
 * into a ChatMessage, which goes to TokiNotificationManager.handlePushedMessage. When the server
 * ends the response or the read fails, the loop opens a new connection to the same URL, so
 * messages keep arriving while the listening flag stays true. start returns at once, and all the
 * work runs on the thread it creates.
 */
package com.renlerex.toki.communication;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renlerex.toki.datamodel.ChatMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionReader {

    /**
     * In milliseconds, used for both the connect and the read timeout: 180000 ms is three minutes
     * without data before an IOException ends the attempt and the loop reconnects.
     */
    public static int READ_TIMEOUT = 180000;
    private static boolean ShouldContinueListening = true;
    private static Thread _cometTask;

    public static void start(final String url) {
        ShouldContinueListening = true;
        Runnable cometRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is checked only between connections, so clearing it takes effect only
                // after the current response ends or times out.
                while (URLConnectionReader.ShouldContinueListening) {
                    BufferedReader in = null;
                    try {
                        URL cometService = new URL(url);
                        URLConnection conn = cometService.openConnection();
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setConnectTimeout(READ_TIMEOUT);
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // Each line of the response should be one JSON ChatMessage.
                        for (String inputLine; (inputLine = in.readLine()) != null; ) {
                            Log.d("toki", "COMET " + inputLine);

                            Gson gson = new Gson();
                            try {
                                ChatMessage pushedMessage = gson.fromJson(inputLine, ChatMessage.class);
                                // An empty line gives null.
                                if (pushedMessage != null) {
                                    // Runs on this background thread, not on the main thread.
                                    TokiNotificationManager.handlePushedMessage(pushedMessage);
                                }
                            } catch (JsonSyntaxException e) {
                                // Any other line that is not a ChatMessage is skipped; reading goes on.
                            }
                        }
                        in.close();

                        Log.d("toki", "COMET closed");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d("toki", "COMET: IOException");
                        e.printStackTrace();
                    } finally {
                        // A failed read leaves the stream open; closing it twice does nothing.
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Start the runnable
        _cometTask = new Thread(cometRunnable);
        _cometTask.start();

    }
}
