/*
 * Sends the two unregistering push types to FCMMessagingService and catches the resulting HTTP
 * POST on a loopback ServerSocket. The JVM proxy properties point the app's HttpURLConnection at
 * that socket, so the request line holds the server's full URL. receive accepts one connection,
 * reads it with PushServer.read and answers 200. expectedBody builds the form body from the token
 * that the FirebaseInstanceId shadow hands out.
 */
package com.lorriza.deagucnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorriza.deagucnc.stubs.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Types 10000 and 99 unregister this device at the push server, here a local socket behind the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {
    private ServerSocket server;
    private SharedPreferences prefs;
    private FCMMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and only the loopback address is bound.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(DeliverPush.PREFS, Context.MODE_PRIVATE);
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the proxy properties keeps later tests in this JVM from routing HTTP to the
        // closed socket.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    private void push(String data) {
        service.onMessageReceived(DeliverPush.push(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The request line and the body of the next request, answered with 200; null when none comes. */
    private String[] receive(int timeoutMillis) throws Exception {
        server.setSoTimeout(timeoutMillis);
        try (Socket socket = server.accept()) {
            String[] request = PushServer.read(socket);
            // Answering 200 lets getResponseCode in DeletePushItem return instead of waiting on
            // the socket.
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return request;
        } catch (SocketTimeoutException e) {
            // A timeout means no request arrived in time, which is reported as null.
            return null;
        }
    }

    private String expectedBody() throws Exception {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        String encoded = URLEncoder.encode(token, "UTF-8");
        // Guards the test itself: if the token needed no encoding, a body sent unencoded would
        // still match.
        assertTrue("the token needs encoding", !encoded.equals(token));
        return "regid=" + encoded;
    }

    @Test
    public void type10000PostsTheEncodedTokenToThePushServer() throws Exception {
        push("type=10000");
        // The request runs on a thread of its own, so the wait allows up to ten seconds.
        String[] request = receive(10000);
        // Through a proxy, the request line names the full URL, so the host can be checked from
        // it.
        assertTrue(request[0], request[0].startsWith("POST http://push-db.example"));
        assertEquals(expectedBody(), request[1]);
    }

    @Test
    public void type99ClearsPreferencesAndUnregistersOnlyAtLevel2Or5() throws Exception {
        prefs.edit().putInt("iLevel", 0).putInt("NEW_TYPE_0", 3).commit();
        push("type=99");
        // At level 0, no request arrives within a second and the stored counter survives.
        assertNull(receive(1000));
        assertEquals(3, prefs.getInt("NEW_TYPE_0", 0));

        prefs.edit().putInt("iLevel", 2).commit();
        push("type=99");
        assertEquals(expectedBody(), receive(10000)[1]);
        // At level 2, the token is posted and every preference is removed.
        assertTrue(prefs.getAll().isEmpty());
    }
}
