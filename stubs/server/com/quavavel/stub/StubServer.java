// Stand-in for the app's servers (every *.example host the code calls), reached through the JVM's
// proxy settings: plain http in proxy form, https through CONNECT with a self-signed certificate.
package com.quavavel.stub;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the app's HTTP traffic from a loopback socket that start() routes the JVM's proxy
 * properties to, and trusts the keystore certificate in HttpsURLConnection, accepting it for the
 * listed hosts. A CONNECT request gets a 200 reply, and its socket is then wrapped in server-side
 * TLS. Each connection runs on its own daemon thread and answers one request. Query and form or
 * chunked body fields are merged into case-insensitive params, passed to Store, and the reply ends
 * the connection. The accessors read Store's records under its lock, and stop() clears the proxy
 * properties and restores the previous TLS defaults.
 */
public class StubServer {
    // Made with: keytool -genkeypair -alias fleetmap -keyalg RSA -keysize 2048 -validity 36500 -dname CN=open3.fleetmap.example -ext SAN=dns:open3.fleetmap.example,dns:open3.feedback.example -storetype PKCS12 -keystore fleetmap.p12 -storepass stubpass
    private static final String KEYSTORE = "fleetmap.p12", ALIAS = "fleetmap";
    private static final List<String> TLS_HOSTS = Arrays.asList("open3.fleetmap.example", "open3.feedback.example");
    private static final char[] PASS = "stubpass".toCharArray();
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final Store store;
    private final ServerSocket server;
    private final SSLContext serverTls;
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String s) {
            return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply image(byte[] b) {
            boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            return new Reply(200, png ? "image/png" : "image/jpeg", b);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private StubServer() throws Exception {
        store = new Store(new String(read(open("seed.json")), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(KEYSTORE)) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, ks.getCertificate(ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, ssl) -> TLS_HOSTS.contains(host) || oldVerifier.verify(host, ssl));
    }

    /**
     * Binds to 127.0.0.1 on a free port, points the JVM's http/https proxy settings at it and
     * makes HttpsURLConnection trust its certificate.
     */
    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            String port = String.valueOf(s.server.getLocalPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            System.clearProperty("http.nonProxyHosts");
            Thread t = new Thread(s::accept, "stub-server");
            t.setDaemon(true);
            t.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (String p : PROXY) System.clearProperty(p);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The last SMS code sent to this number (registration, password reset or phone change), or null. */
    public String lastSmsCode(String mobile) {
        synchronized (store) {
            return store.lastSms.get(mobile);
        }
    }

    /** How many requests so far had host+path containing this text (case-insensitive). */
    public int requestCount(String pathPart) {
        synchronized (store) {
            int n = 0;
            for (String r : store.requests) {
                if (r.contains(pathPart.toLowerCase())) n++;
            }
            return n;
        }
    }

    /** The parameters of every /Advert/Log request, in order. */
    public List<Map<String, String>> adLogs() {
        synchronized (store) {
            return new ArrayList<>(store.adLogs);
        }
    }

    /** The parameters of every /auth/location upload, in order, each with the server's "time". */
    public List<Map<String, String>> locationUploads() {
        synchronized (store) {
            return new ArrayList<>(store.locations);
        }
    }

    /** The parameters of every feedback form submitted (open3.feedback.example), in order, each with the server's "time". */
    public List<Map<String, String>> feedback() {
        synchronized (store) {
            return new ArrayList<>(store.feedback);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = sock.getInputStream();
            String head = head(in);
            if (head == null) return;
            if (head.startsWith("CONNECT ")) {
                String target = head.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                sock.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                sock.getOutputStream().flush();
                try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(sock, host, sock.getPort(), true)) {
                    tls.setUseClientMode(false);
                    String inner = head(tls.getInputStream());
                    if (inner != null) answer(inner, tls.getInputStream(), tls.getOutputStream());
                }
            } else {
                answer(head, in, sock.getOutputStream());
            }
        } catch (Exception ignored) {
        }
    }

    // The request line and headers, read byte by byte so nothing after them is consumed.
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, last = 0;
        while ((c = in.read()) != -1) {
            b.write(c);
            last = last << 8 | c;
            if (last == 0x0d0a0d0a || (last & 0xffff) == 0x0a0a) return text(b.toByteArray());
        }
        return null;
    }

    // UTF-8 when the bytes are valid UTF-8, else Latin-1.
    private static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private void answer(String head, InputStream in, OutputStream out) throws IOException {
        String[] lines = head.split("\r?\n");
        String line = lines[0];
        int a = line.indexOf(' '), z = line.lastIndexOf(' ');
        String target = z > a ? line.substring(a + 1, z) : line.substring(a + 1);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            if (k > 0) headers.put(lines[i].substring(0, k).trim(), lines[i].substring(k + 1).trim());
        }
        String host = headers.getOrDefault("Host", "");
        int scheme = target.indexOf("://");
        if (scheme > 0 && scheme < 6) {
            int slash = target.indexOf('/', scheme + 3);
            host = slash < 0 ? target.substring(scheme + 3) : target.substring(scheme + 3, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
        int qm = target.indexOf('?');
        String path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/").toLowerCase();
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (qm >= 0) form(target.substring(qm + 1), params);
        byte[] body = body(in, headers);
        if (body.length > 0) form(text(body), params);
        Reply r = store.handle(host.toLowerCase(), path, params);
        String status = r.code == 200 ? "200 OK" : "404 Not Found";
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(r.body);
        out.flush();
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = line(in).trim();
                int n = Integer.parseInt(size.contains(";") ? size.substring(0, size.indexOf(';')) : size, 16);
                if (n == 0) break;
                b.write(in.readNBytes(n));
                line(in);
            }
            return b.toByteArray();
        }
        String len = headers.get("Content-Length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') sb.append((char) c);
        return sb.toString();
    }

    // key=value pairs joined by '&', percent-decoded as UTF-8; raw spaces and UTF-8 pass through.
    private static void form(String s, Map<String, String> params) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            params.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
    }

    private static String decode(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // From the classpath when stubs/server is a resource root there, else from stubs/server under the working directory.
    private static InputStream open(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/" + name);
        return in != null ? in : new FileInputStream(new File("stubs/server", name));
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** Runs the stand-in alone, e.g. for curl -x http://127.0.0.1:PORT http://open3.chartsite.example/auth/login?user=13800000000&pwd=123456 */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("stub server on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
