/*
 * Stand-in for a FastDFS server's HTTP interface, which can't be had here. It keeps the files in
 * memory and answers at the URLs that FastDfsHttpClientConfig builds: /upload, and /append,
 * /download, /delete, /info and /crc32 with the file id in the query as "fileid". A file id that
 * is not stored gets 404 with errno and errmsg. Run it with the port as its one argument.
 */
package com.ralvalor.datatransmit.fdfs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * In-memory FastDFS HTTP server on the loopback address.
 */
public class FastDfsStubServer {
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    /**
     * A stored file: its bytes, and its upload time in seconds.
     */
    private static class StoredFile {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private final long createTime = System.currentTimeMillis() / 1000;
    }

    /**
     * What a URL does with the file its "fileid" names, once that file is found.
     */
    private interface FileAction {
        void handle(HttpExchange exchange, String fid, StoredFile file) throws IOException;
    }

    /**
     * @param port the port to listen on; 0 takes a free one
     */
    public FastDfsStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/append", forFile((exchange, fid, file) -> {
            file.data.write(readAll(exchange.getRequestBody()));
            reply(exchange, 200, "{}");
        }));
        server.createContext("/download", forFile(this::download));
        server.createContext("/delete", forFile((exchange, fid, file) -> {
            files.remove(fid);
            reply(exchange, 200, "{}");
        }));
        server.createContext("/info", forFile((exchange, fid, file) -> reply(exchange, 200,
                String.format("{\"create_time\":%d,\"file_size\":%d,\"source_ip_addr\":\"%s\"}", file.createTime,
                        file.data.size(), exchange.getLocalAddress().getAddress().getHostAddress()))));
        server.createContext("/crc32", forFile((exchange, fid, file) -> {
            CRC32 crc32 = new CRC32();
            crc32.update(file.data.toByteArray());
            reply(exchange, 200, "{\"crc32\":" + crc32.getValue() + "}");
        }));
    }

    public static void main(String[] args) throws IOException {
        FastDfsStubServer stub = new FastDfsStubServer(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("FastDFS stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stores the multipart part "file" under a new id that keeps the extension of the name in the
     * "filename" header, and answers the id with its slashes escaped as JSON may.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] data = filePart(readAll(exchange.getRequestBody()),
                contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        if (data == null) {
            reply(exchange, 400, error(22, "no file part"));
            return;
        }
        String fileName = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("filename")), "utf-8");
        int dot = fileName.lastIndexOf('.');
        String fid = "group1/M00/00/00/" + lastId.incrementAndGet() + (dot < 0 ? "" : fileName.substring(dot));
        StoredFile file = new StoredFile();
        file.data.write(data);
        files.put(fid, file);
        reply(exchange, 200, "{\"fileid\":\"" + fid.replace("/", "\\/") + "\"}");
    }

    /**
     * Answers 206 with the bytes of the Range header, "bytes=A-" or "bytes=A-B" with B inclusive.
     */
    private void download(HttpExchange exchange, String fid, StoredFile file) throws IOException {
        byte[] data = file.data.toByteArray();
        Matcher range = RANGE_PATTERN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        long start = range.matches() ? Long.parseLong(range.group(1)) : -1;
        long end = start < 0 || range.group(2).isEmpty() ? data.length
                : Math.min(Long.parseLong(range.group(2)) + 1, data.length);
        if (start < 0 || start > end) {
            reply(exchange, 416, error(22, "invalid range"));
            return;
        }
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, (int) start, (int) end));
    }

    /**
     * Finds the file that the query's "fileid" names, or answers 404 when none is stored.
     */
    private HttpHandler forFile(FileAction action) {
        return exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String fid = query != null && query.startsWith("fileid=")
                    ? URLDecoder.decode(query.substring("fileid=".length()), "utf-8") : "";
            StoredFile file = files.get(fid);
            if (file == null) {
                reply(exchange, 404, error(2, "file not exist"));
            } else {
                action.handle(exchange, fid, file);
            }
        };
    }

    /**
     * @return the body of the multipart part named "file", or null when there is none
     */
    private static byte[] filePart(byte[] body, String boundary) {
        // ISO-8859-1 keeps one char a byte, so the part's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("; name=\"file\"")) {
                // The part ends with the CRLF before the next boundary.
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(int errno, String errmsg) {
        return String.format("{\"errno\":%d,\"errmsg\":\"%s\"}", errno, errmsg);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // -1 sends no body; 0 would mean a chunked one.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
