/*
 * STAND-IN for the OTA preview service, a small replacement over HTTPS on loopback
 * (https://localhost:<port>): /health, and /api/v1/mobile/firmware/check answering from the
 * firmware versions it holds for the esp32s3 channel (optionally late, as over a slow network).
 * Its certificate is made by keytool in the
 * build (target/ota-server.p12) and trusted by the test JVM through javax.net.ssl.trustStore.
 * Named in README; test class path only.
 */
package com.lantaza.s1.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OtaPreviewStandIn extends HttpStandIn {
    private String latest = "1.5.0";
    private long size = 1_572_864;
    private String notes = "改进 OBD 轮询稳定性；新增两套仪表主题。";

    private long delayMs;

    /** Answers each check this much later, as a slow network would. */
    public synchronized void delayChecks(long ms) {
        delayMs = ms;
    }

    /** The version the service offers from now on. */
    public synchronized void publish(String version, long bytes, String releaseNotes) {
        latest = version;
        size = bytes;
        notes = releaseNotes;
    }

    /** The newest version the service holds. */
    public synchronized String latest() {
        return latest;
    }

    public String httpsBase() {
        return "https://localhost:" + port();
    }

    @Override
    protected HttpServer create(InetSocketAddress address) throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("ota.keystore", "target/ota-server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected Reply handle(Call call) throws Reply, JSONException {
        if (call.path.equals("/health")) return Reply.json(200, new JSONObject().put("status", "ok"));
        long delay;
        synchronized (this) {
            delay = delayMs;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return check(call);
    }

    private synchronized Reply check(Call call) throws Reply, JSONException {
        if (!call.path.equals("/api/v1/mobile/firmware/check")) throw Reply.error(404, "not_found", call.path);
        Map<String, String> query = new HashMap<>();
        String raw = call.exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String current = query.getOrDefault("current_version", "");
        String chip = query.getOrDefault("chip", "");
        if (current.isEmpty() || !"esp32s3".equals(chip)) throw Reply.error(422, "bad_request", "缺少版本或芯片不符");
        boolean newer = compare(latest, current) > 0;
        JSONObject out = new JSONObject().put("update_available", newer).put("current_version", current)
                .put("chip", chip).put("mandatory", false);
        if (newer) {
            out.put("latest_version", latest).put("size", size).put("release_notes", notes).put("release_revision", "r" + latest);
        }
        return Reply.json(200, out);
    }

    /** Dotted versions compared number by number. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
