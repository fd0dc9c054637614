/*
 * Stand-in for the push server that DBHandler.DeletePushItem asks to delete this device's entry.
 * It keeps the set of registered tokens given on its command line; each POST with the form body
 * regid=<token> deletes that token and answers 200, or 404 when it holds none, and prints what it
 * did. The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so the request line names the real host, which nothing calls.
 *
 *   java stubs/com/lorriza/deagucnc/stubs/PushServer.java <port> [token ...]
 */
package com.lorriza.deagucnc.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PushServer {
    public static void main(String[] args) throws IOException {
        Set<String> tokens = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("push server: on 127.0.0.1:" + args[0] + ", registered " + tokens);
            while (true) {
                try (Socket socket = server.accept()) {
                    handle(socket, tokens);
                }
            }
        }
    }

    /** The request line and the body of the request on socket. */
    public static String[] read(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring("content-length:".length()).trim());
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0)
                break;
            read += n;
        }
        return new String[]{request, new String(body)};
    }

    private static void handle(Socket socket, Set<String> tokens) throws IOException {
        String[] received = read(socket);
        String request = received[0];
        String regid = null;
        if (request != null && request.startsWith("POST "))
            for (String pair : received[1].split("&"))
                if (pair.startsWith("regid="))
                    regid = URLDecoder.decode(pair.substring("regid=".length()), StandardCharsets.UTF_8);
        boolean deleted = regid != null && tokens.remove(regid);
        String status = deleted ? "200 OK" : "404 Not Found";
        System.out.println("push server: " + request + " regid=" + regid + " -> " + status + ", registered " + tokens);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
