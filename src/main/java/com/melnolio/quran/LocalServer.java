/*
 * Serves static files over HTTP/1.1 on a loopback socket whose port the OS chooses, either from an
 * asset folder or from files registered by id in a static map that every instance shares. start()
 * must run first: it binds the socket, records the port and starts an accept loop on a daemon
 * thread, which hands each connection to its own daemon thread running handle(). Each connection
 * gets one response and is then closed, and only the request line is read. stop() ends the loop by
 * clearing the flag and closing the socket.
 */
package com.melnolio.quran;

import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tiny loopback HTTP server that serves the bundled static site out of the app's assets.
 * It listens on 127.0.0.1 only, so it is never reachable from the network.
 */
class LocalServer implements Runnable {

    private final AssetManager assets;
    private final String root;
    private ServerSocket server;
    /**
     * Volatile so the accept thread sees the write from stop(); it is checked only between
     * accepts, so closing the socket is what wakes a blocked accept().
     */
    private volatile boolean running = true;
    /**
     * Stays -1 until start() binds.
     */
    private int port = -1;

    // Files registered by id and served back under __picked/<id>.
    private static final ConcurrentHashMap<String, File> PICKS = new ConcurrentHashMap<String, File>();

    /**
     * A new registration replaces any earlier file under the same id; ConcurrentHashMap throws
     * NullPointerException for a null id or file, and lets handler threads read while another
     * thread registers.
     */
    static void putPick(String id, File f) {
        PICKS.put(id, f);
    }

    LocalServer(AssetManager assets, String root) {
        this.assets = assets;
        this.root = root;
    }

    /**
     * Binds before starting the thread, so run() never sees a null server; a bind failure
     * propagates as IOException and no thread is started.
     */
    int start() throws IOException {
        // Port 0 lets the OS choose a free port.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(this, "site-server");
        // Daemon, so this thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        return port;
    }

    int port() { return port; }

    /**
     * Before start() only the flag is cleared, because server is still null.
     */
    void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
    }

    @Override
    public void run() {
        // After stop() closes the socket, accept() throws, the catch swallows it, and the loop
        // sees running false and exits; a failure while still running just retries the accept.
        while (running) {
            try {
                final Socket client = server.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override public void run() { handle(client); }
                });
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // socket closed or transient error
            }
        }
    }

    private static String mime(String path) {
        // Matches on the lowercase suffix, so "Logo.PNG" gives image/png; any unmatched name,
        // including one with no extension, is sent as application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        if (p.endsWith(".css")) return "text/css; charset=utf-8";
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webmanifest")) return "application/manifest+json; charset=utf-8";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (p.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * Buffers the whole stream in memory, 16 KiB at a time, so Content-Length is exact before any
     * header goes out.
     */
    static byte[] readAll(InputStream in) throws IOException {
        byte[] buf = new byte[16384];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void send(BufferedOutputStream out, int status, String statusText,
                             String contentType, byte[] body) throws IOException {
        StringBuilder h = new StringBuilder();
        // The double CRLF after Connection ends the headers; Connection: close matches handle()
        // closing the socket after one reply.
        h.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n");
        h.append("Content-Type: ").append(contentType).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Cache-Control: no-store\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    public void handle(Socket client) {
        try {
            // A client that sends nothing for 10 seconds makes readLine throw, and the outer catch
            // closes the socket.
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // The method and headers are never read, so every method is answered like GET.
            String requestLine = in.readLine();
            if (requestLine == null) { client.close(); return; }
            String[] parts = requestLine.split(" ");
            // Example: "GET /css/app.css?v=2 HTTP/1.1" yields "/css/app.css?v=2", then
            // "css/app.css" after stripping. A line with no space falls back to "/", which becomes
            // index.html. No percent-decoding is done.
            String path = (parts.length >= 2) ? parts[1] : "/";
            // Strip any query string or fragment.
            int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
            int h = path.indexOf('#'); if (h >= 0) path = path.substring(0, h);
            if (path.startsWith("/")) path = path.substring(1);

            BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());
            // Registered files, served from app storage rather than assets/.
            if (path.startsWith("__picked/")) {
                // Only the segment up to the next slash is the id, so "__picked/abc/track.mp3"
                // looks up "abc"; the MIME type comes from the registered file's own name.
                String id = path.substring("__picked/".length());
                int s = id.indexOf('/');
                if (s >= 0) id = id.substring(0, s);
                File f = PICKS.get(id);
                // isFile also rejects a registered path that no longer exists or is a directory.
                if (f == null || !f.isFile()) {
                    send(out, 404, "Not Found", "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                } else {
                    FileInputStream fis = new FileInputStream(f);
                    byte[] fb; try { fb = readAll(fis); } finally { fis.close(); }
                    send(out, 200, "OK", mime(f.getName()), fb);
                }
                client.close();
                return;
            }
            // "" becomes "index.html" and "docs/" becomes "docs/index.html".
            if (path.length() == 0 || path.endsWith("/")) path = path + "index.html";

            // With root "site", "css/app.css" opens the asset "site/css/app.css".
            String assetPath = root + "/" + path;
            byte[] body;
            try {
                InputStream is = assets.open(assetPath);
                try { body = readAll(is); } finally { is.close(); }
                send(out, 200, "OK", mime(assetPath), body);
            } catch (IOException notFound) {
                body = "not found".getBytes("UTF-8");
                send(out, 404, "Not Found", "text/plain; charset=utf-8", body);
            }
            client.close();
        } catch (Throwable t) {
            try { client.close(); } catch (IOException ignored) {}
        }
    }
}
