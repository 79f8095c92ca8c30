/*
 * STAND-IN plumbing: the small HTTP server on loopback that the service stand-ins (telemetry
 * gateway, account service) are built on, with JSON in and out and the error body shape the
 * app's clients read ({"detail":{"error":code,"message":…}}). Test class path only.
 */
package com.lantaza.s1.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public abstract class HttpStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private HttpServer server;

    /** A request as the handlers see it. */
    protected static final class Call {
        final String method;
        final String path;
        final String bearer;
        final String text;
        final byte[] body;
        final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            text = new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws Reply {
            try {
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw Reply.error(400, "bad_json", "请求体不是 JSON");
            }
        }
    }

    /** A finished answer; thrown to end a handler early with an error. */
    protected static final class Reply extends Exception {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, String body) {
            super(null, null, false, false);
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json", String.valueOf(body));
        }

        static Reply error(int status, String code, String message) {
            try {
                return json(status, new JSONObject().put("detail",
                        new JSONObject().put("error", code).put("message", message)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Answers one call: return a Reply, or throw one for an error. */
    protected abstract Reply handle(Call call) throws Reply, JSONException;

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public synchronized HttpStandIn start(int port) throws IOException {
        server = create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = handle(new Call(exchange));
            } catch (Reply r) {
                reply = r;
            } catch (Exception e) {
                reply = Reply.error(500, "server_error", String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        });
        server.start();
        return this;
    }

    /** Plain HTTP; the HTTPS stand-in makes an HttpsServer here. */
    protected HttpServer create(InetSocketAddress address) throws IOException {
        return HttpServer.create(address, 0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    protected static String token(String prefix) {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder(prefix);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xFF));
        return out.toString();
    }

    protected static JSONArray array(Iterable<?> items) {
        JSONArray out = new JSONArray();
        for (Object item : items) out.put(item);
        return out;
    }
}
