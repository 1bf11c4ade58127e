// Stands in for the app's backend (nav, gateway and picture server), which cannot be had:
// a small working replacement on loopback ports, started in-process by the tests and the start run.
package com.dorrivel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sockets, framing and HTTP of the stand-in backend. Nav: the client's hand-written HTTP POST on a
 * raw socket, answered in one write. Gateway: frames of uint32 length (header included), uint16
 * AID and UTF-8 JSON. Pictures: chunked upload POST at {@link #uploadUrl()} and GET of stored
 * pictures under {@link #pictureBase()}. All state lives in {@link DorrivelBackendState}.
 */
public final class DorrivelBackend {
    static final String HOST = "127.0.0.1";

    private final DorrivelBackendState state;
    private final ServerSocket navServer;
    private final ServerSocket gatewayServer;
    private final HttpServer pictureServer;
    private final ExecutorService pictureThreads = Executors.newCachedThreadPool(daemon("pic"));
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final String configVersion = new SimpleDateFormat("yyyy-M-d HH:mm:ss").format(new Date());
    private volatile boolean running = true;

    /** Starts; with {@code withSeed} the services and messages of stubs/backend/seed.json are loaded too. */
    public static DorrivelBackend start(boolean withSeed) throws IOException {
        return new DorrivelBackend(0, 0, 0, withSeed);
    }

    /** Starts on the given loopback ports (0 = any free port). */
    public static DorrivelBackend start(int navPort, int gatewayPort, int picturePort, boolean withSeed)
            throws IOException {
        return new DorrivelBackend(navPort, gatewayPort, picturePort, withSeed);
    }

    private DorrivelBackend(int navPort, int gatewayPort, int picturePort, boolean withSeed) throws IOException {
        state = new DorrivelBackendState();
        state.loadCatalogs(DorrivelBackendState.DATA_DIR.resolve("catalogs.json"));
        if (withSeed) {
            state.loadSeed(DorrivelBackendState.DATA_DIR.resolve("seed.json"));
        }
        InetAddress lo = InetAddress.getByName(HOST);
        navServer = new ServerSocket(navPort, 50, lo);
        gatewayServer = new ServerSocket(gatewayPort, 50, lo);
        pictureServer = HttpServer.create(new InetSocketAddress(lo, picturePort), 0);
        pictureServer.createContext("/pic/", this::servePicture);
        pictureServer.setExecutor(pictureThreads);
        pictureServer.start();
        acceptLoop(navServer, "nav", this::serveNav);
        acceptLoop(gatewayServer, "gateway", this::serveGateway);
        DorrivelBackendState.log("started: nav " + navPort() + ", gateway " + gatewayPort()
                + ", pictures " + pictureBase());
    }

    public int navPort() {
        return navServer.getLocalPort();
    }

    public int gatewayPort() {
        return gatewayServer.getLocalPort();
    }

    /** Base URL of the pictures, e.g. http://127.0.0.1:port/pic/ (the pic-server entry with http://). */
    public String pictureBase() {
        return "http://" + HOST + ":" + pictureServer.getAddress().getPort() + "/pic/";
    }

    /** Where the client posts its picture chunks: pictureBase() + "upload". */
    public String uploadUrl() {
        return pictureBase() + "upload";
    }

    public void stop() {
        running = false;
        closeQuietly(navServer);
        closeQuietly(gatewayServer);
        for (Socket s : sockets) {
            closeQuietly(s);
        }
        pictureServer.stop(0);
        pictureThreads.shutdownNow();
        DorrivelBackendState.log("stopped");
    }

    /** The last verification code made for the account (registration or password reset), or null. */
    public String lastCode(String account) {
        synchronized (state) {
            return state.lastCodes.get(account);
        }
    }

    /** Heartbeat period handed out in 113, 115 and 121 (seconds, above 0; default 60). */
    public void setHeartbeatTime(int seconds) {
        synchronized (state) {
            state.heartbeatTime = seconds;
        }
    }

    /**
     * Announces a newer client in the policy reply (111): clients whose version differs are told to
     * update from {@code downloadUrl}; {@code force} makes it a forced update. A null version clears it.
     */
    public void setNewerClient(String version, String downloadUrl, String desc, boolean force) {
        synchronized (state) {
            state.newerVersion = version;
            state.newerUrl = downloadUrl == null ? "" : downloadUrl;
            state.newerDesc = desc == null ? "" : desc;
            state.newerForce = force;
        }
    }

    /** The next {@code count} heartbeats (116) go unanswered, as if lost on the way. */
    public void skipHeartbeats(int count) {
        synchronized (state) {
            state.skipHeartbeats = count;
        }
    }

    /** Heartbeats (116) received so far from the account's logged-in connections. */
    public int heartbeats(String account) {
        synchronized (state) {
            return state.heartbeats.getOrDefault(account, 0);
        }
    }

    /** The account's live gateway connections. */
    public int connections(String account) {
        return state.connections(account).size();
    }

    /**
     * Closes the account's gateway connections, as a broken network would; with {@code forgetToken}
     * its logon token is void too (as after a server restart), so a fast login (114) fails.
     */
    public void dropConnections(String account, boolean forgetToken) {
        if (forgetToken) {
            state.forgetToken(account);
        }
        for (Conn c : state.connections(account)) {
            closeQuietly(c.socket);
        }
    }

    /** Id of the service with this name, or 0. */
    public int serviceId(String name) {
        return state.serviceId(name);
    }

    /** The follow policy of a service: 0 open, 1 follow requests wait for review, 2 following forbidden. */
    public void setFollowPolicy(int serviceId, int policy) {
        state.setFollowPolicy(serviceId, policy);
    }

    /** A service admin's review of a waiting follow request: notice 3 (accepted) or 4 (rejected). */
    public boolean reviewFollow(int serviceId, String account, boolean accept) {
        return state.reviewFollow(serviceId, account, accept);
    }

    /** A service admin invites the account to follow: notice 7, which the client can accept (300). */
    public boolean invite(int serviceId, String account) {
        return state.invite(serviceId, account);
    }

    /** Publishes a message with a video link and preview picture to the service's default group; returns its id. */
    public int publishVideo(int serviceId, String content, String videoUrl, String preview) {
        return state.publishVideo(serviceId, content, videoUrl, preview);
    }

    /** A service admin adds a contact group; returns its id (CId), or 0 for an unknown service. */
    public int addGroup(int serviceId, String name, int memberPermission) {
        return state.addGroup(serviceId, name, memberPermission);
    }

    /** A service admin moves a follower into another group: notice 6 (group changed). */
    public boolean moveToGroup(int serviceId, String account, int groupId) {
        return state.moveToGroup(serviceId, account, groupId);
    }

    // ---------------------------------------------------------------------------------------------

    private interface SocketHandler {
        void serve(Socket s) throws IOException;
    }

    private void acceptLoop(ServerSocket server, String name, SocketHandler handler) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread w = new Thread(() -> {
                        try {
                            handler.serve(s);
                        } catch (IOException e) {
                            // connection gone
                        } finally {
                            sockets.remove(s);
                            closeQuietly(s);
                        }
                    }, "backend-" + name + "-conn");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (running) {
                        DorrivelBackendState.log(name + " accept failed: " + e);
                    }
                    return;
                }
            }
        }, "backend-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** Nav: reads the POST (headers + Content-Length bytes), answers in ONE write, then waits for the client to close. */
    private void serveNav(Socket s) throws IOException {
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String h = head.toString(StandardCharsets.ISO_8859_1);
            if (h.endsWith("\r\n\r\n")) {
                break;
            }
        }
        String headers = head.toString(StandardCharsets.ISO_8859_1);
        int length = 0;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    length = 0;
                }
            }
        }
        try {
            for (int i = 0; i < length && in.read() >= 0; i++) {
                // the body (<client config-version=... >) is read and not needed
            }
        } catch (IOException e) {
            // a short body is tolerated
        }
        String body = "<system config-version=\"" + configVersion + "\" gateway=\"" + HOST + ":" + gatewayPort()
                + "\" pic-server=\"" + HOST + ":" + pictureServer.getAddress().getPort() + "/pic/\"/>\r\n";
        String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
        OutputStream out = s.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
        DorrivelBackendState.log("nav answered (" + headers.split("\r\n")[0] + ")");
        // The client closes first; closing here could reach it as a receive error on its next connection.
        s.setSoTimeout(60000);
        try {
            while (in.read() >= 0) {
                // drain until the client closes
            }
        } catch (IOException e) {
            // timeout or reset
        }
    }

    /** Gateway: one thread per connection, frames in, replies and pushes out through {@link Conn}. */
    private void serveGateway(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        Conn c = new Conn(s);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        try {
            while (true) {
                int len = in.readInt();
                int aid = in.readUnsignedShort();
                if (len < 6 || len > (1 << 20)) {
                    DorrivelBackendState.log("bad frame length " + len + ", closing");
                    return;
                }
                byte[] body = new byte[len - 6];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                JSONObject q;
                try {
                    q = new JSONObject(text);
                } catch (Exception e) {
                    DorrivelBackendState.log("AID " + aid + ": body is not JSON: " + text);
                    continue;
                }
                state.handle(c, aid, q);
            }
        } finally {
            state.closed(c);
        }
    }

    /** Pictures: POST .../upload (chunked upload), GET .../name (stored picture, variant prefixes tolerated). */
    private void servePicture(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] data = ex.getRequestBody().readAllBytes();
                Map<String, String> h = new HashMap<>();
                for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                    if (e.getKey() != null && !e.getValue().isEmpty()) {
                        h.put(e.getKey().toUpperCase(), e.getValue().get(e.getValue().size() - 1));
                    }
                }
                DorrivelBackendState.UploadResult r = state.upload(h, data);
                if (r.finalUrl != null) {
                    ex.getResponseHeaders().add("FINAL-URL", r.finalUrl);
                    ex.getResponseHeaders().add("FINAL-PID", String.valueOf(r.finalPid));
                }
                byte[] out = ("{\"ErrorId\":" + r.errorId + "}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(r.status, out.length);
                ex.getResponseBody().write(out);
            } else {
                DorrivelBackendState.Picture p = state.picture(name);
                if (p == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().add("Content-Type", p.mime);
                    ex.sendResponseHeaders(200, p.data.length);
                    ex.getResponseBody().write(p.data);
                }
            }
        } catch (RuntimeException e) {
            DorrivelBackendState.log("picture request failed: " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** One gateway connection: the account bound to it, its indication Tid counter, and framed writes. */
    static final class Conn {
        final Socket socket;
        DorrivelBackendState.User user;
        /** True once the client's login sync is over (empty 491, or 115): notices may be pushed. */
        boolean ready;
        private short indTid;
        /** Indication Tid → notice id, to match the client's 431 acks. */
        final Map<Short, Integer> noticeTids = new HashMap<>();

        Conn(Socket socket) {
            this.socket = socket;
        }

        short nextIndTid() {
            indTid++;
            if (indTid <= 0) {
                indTid = 1;
            }
            return indTid;
        }

        void send(int aid, JSONObject json) {
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[6 + body.length];
            int len = frame.length;
            frame[0] = (byte) (len >>> 24);
            frame[1] = (byte) (len >>> 16);
            frame[2] = (byte) (len >>> 8);
            frame[3] = (byte) len;
            frame[4] = (byte) (aid >>> 8);
            frame[5] = (byte) aid;
            System.arraycopy(body, 0, frame, 6, body.length);
            if (frame.length > 32768) {
                DorrivelBackendState.log("warning: frame " + aid + " is " + frame.length + " bytes (client reads 32768 at most)");
            }
            try {
                synchronized (this) {
                    OutputStream out = socket.getOutputStream();
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                // the read loop notices the closed connection
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, "backend-" + name);
            t.setDaemon(true);
            return t;
        };
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
