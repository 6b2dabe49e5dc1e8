// Stand-in for the app's backend (HTTP side), run by the tests and the start command on 127.0.0.1:18617.
package com.milera.hellorf.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final int PORT = 18617;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static final String STARTED_PROPERTY = "hellorf.stubserver";

    private StubServer() {
    }

    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            final HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", new Handler(new StubBackend()));
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "stubserver");
                    thread.setDaemon(true);
                    return thread;
                }
            }));
            // the dispatcher thread inherits the daemon flag of the thread that starts the server
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(STARTED_PROPERTY, BASE_URL);
            System.out.println("[stubserver] listening on " + BASE_URL);
        }
    }

    private static final class Handler implements HttpHandler {
        private final StubBackend mBackend;
        private final Gson mGson = new Gson();

        Handler(StubBackend backend) {
            mBackend = backend;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Object reply = mBackend.handle(new Request(exchange));
                if (reply instanceof Upload) {
                    Upload file = (Upload) reply;
                    send(exchange, 200, file.contentType, file.bytes);
                } else if (reply != null) {
                    send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }

        private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            exchange.close();
        }
    }

    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;
        int uid;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /**
     * Query parameters, url-encoded form fields and multipart text parts all land in params;
     * multipart parts with a filename land in files.
     */
    static final class Request {
        private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
        private static final Pattern CONTENT_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");

        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath().substring(1);
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null) {
                return;
            }
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()));
            }
        }

        String get(String name) {
            return params.get(name);
        }

        int getInt(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void parseMultipart(byte[] body, String delimiter) {
            // one char per byte, so string indexes are byte offsets
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf(delimiter);
            while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
                int headersStart = start + delimiter.length() + 2;
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                int end = text.indexOf("\r\n" + delimiter, headersEnd);
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
                String name = find(NAME, headers);
                String fileName = find(FILE_NAME, headers);
                if (fileName == null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    String contentType = find(CONTENT_TYPE, headers);
                    files.put(name, new Upload(fileName, contentType == null ? "application/octet-stream" : contentType.trim(), content));
                }
                start = end + 2;
            }
        }

        private static String find(Pattern pattern, String text) {
            Matcher matcher = pattern.matcher(text);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
