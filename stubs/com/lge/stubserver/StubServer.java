package com.lge.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to (the widget server, the push server, the terms
 * service, the MDM endpoints and the connectivity probe), on 127.0.0.1: on the port that the
 * lge.server setting names (the build sets it for the tests), or on a free port that it then
 * names in the setting.
 *
 * It keeps every request it is sent, serves the files put in its folder (the path of the request
 * below the folder, with Content-Length), and otherwise answers as each protocol needs: the
 * answer set for a path ending by a test, or the default for that ending, or 200 with "{}".
 * A 3xx answer sends its body as the Location header. Files are sent chunked, with no
 * Content-Length, while a test has asked for that.
 */
public final class StubServer {

    /** A request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final String PROPERTY = "lge.server";
    private static StubServer sInstance;

    /** Default answers by path ending, as the app's protocols expect them. */
    private static final Map<String, Answer> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("/click/storage", new Answer(200, "\"OK\""));
        DEFAULTS.put("/pushclick/storage", new Answer(200, "\"OK\""));
        DEFAULTS.put("/loadbalance/downloadrequest", new Answer(200, "\"ACK\""));
        DEFAULTS.put("/device/delete_register", new Answer(200, "{\"INFO\":\"register deleted\"}"));
        DEFAULTS.put("/terms/version", new Answer(200, "1"));
        DEFAULTS.put("/privacy/version", new Answer(200, "1"));
    }

    private final HttpServer mServer;
    private final Path mFolder;
    private final List<Request> mRequests = new ArrayList<>();
    private final Map<String, Answer> mAnswers = new LinkedHashMap<>();
    private boolean mChunked;

    private StubServer() throws IOException {
        mFolder = Files.createTempDirectory("stub-server");
        String setting = System.getProperty(PROPERTY, "");
        int port = setting.startsWith("http://127.0.0.1:")
                ? Integer.parseInt(setting.substring("http://127.0.0.1:".length())) : 0;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty(PROPERTY, url());
    }

    /** Starts the one server of this process, or returns it, cleared of requests and answers. */
    public static synchronized StubServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new StubServer();
        }
        sInstance.reset();
        return sInstance;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The folder whose files are served, by their path below it. */
    public Path folder() {
        return mFolder;
    }

    /** Answers requests whose path ends with pathEnd with this status and body. */
    public synchronized void answer(String pathEnd, int status, String body) {
        mAnswers.put(pathEnd, new Answer(status, body));
    }

    /** The requests received whose path ends with pathEnd, oldest first. */
    public synchronized List<Request> requests(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : mRequests) {
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Sends the folder's files chunked (no Content-Length) while on. */
    public synchronized void chunked(boolean on) {
        mChunked = on;
    }

    public synchronized void reset() {
        mRequests.clear();
        mAnswers.clear();
        mChunked = false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Answer answer;
        boolean chunked;
        synchronized (this) {
            chunked = mChunked;
            mRequests.add(new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getQuery(), body));
            answer = find(mAnswers, path);
        }
        Path file = mFolder.resolve(path.substring(1)).normalize();
        byte[] bytes;
        int status;
        if (answer == null && file.startsWith(mFolder) && Files.isRegularFile(file)) {
            status = 200;
            bytes = Files.readAllBytes(file);
        } else {
            chunked = false;
            if (answer == null) {
                answer = find(DEFAULTS, path);
            }
            status = answer != null ? answer.status : 200;
            bytes = (answer != null ? answer.body : "{}").getBytes(StandardCharsets.UTF_8);
        }
        if (status >= 300 && status < 400) {
            exchange.getResponseHeaders().set("Location", new String(bytes, StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Answer find(Map<String, Answer> answers, String path) {
        for (Map.Entry<String, Answer> entry : answers.entrySet()) {
            if (path.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
