/*
 * Stand-in for Amazon S3 (the service can't be had): a small in-memory S3 server on 127.0.0.1,
 * on the JDK's HTTP server, for path-style requests (/bucket/key). PUT stores the body (decoding
 * the SDK's signed aws-chunked upload, as S3 does) and its content type; GET and HEAD return them
 * with S3's ETag (the body's MD5 in hex, quoted), Last-Modified and Content-Length headers, or
 * 304 Not Modified when If-None-Match names that ETag; a missing key gives S3's 404 NoSuchKey error.
 */
package s3;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests are never authenticated and buckets need not exist, unlike S3, which rejects an
 * unsigned or wrongly signed request and gives NoSuchBucket for an unknown bucket.
 */
public class S3Server implements HttpHandler {
    private static final DateTimeFormatter RFC_1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private static class StoredObject {
        byte[] data;
        String contentType;
        String etag;
        String lastModified;
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();
    private final HttpServer server;

    public S3Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getResponseHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Every method but PUT is served like GET, so DELETE removes nothing and returns the
        // object, where S3 deletes it.
        if (method.equals("PUT")) {
            String contentSha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (contentSha256 != null && contentSha256.startsWith("STREAMING-")) {
                body = decodeAwsChunked(body);
            }
            // x-amz-meta-* headers are dropped and Content-MD5 goes unchecked, while S3 keeps that
            // metadata and fails a wrong MD5 with BadDigest.
            StoredObject object = new StoredObject();
            object.data = body;
            object.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            object.etag = "\"" + md5Hex(body) + "\"";
            object.lastModified = RFC_1123.format(ZonedDateTime.now(ZoneOffset.UTC));
            objects.put(path, object);
            headers.set("ETag", object.etag);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // A Range header is ignored, giving the whole object with 200 where S3 gives 206.
        StoredObject object = objects.get(path);
        if (object == null) {
            String key = path.substring(path.indexOf('/', 1) + 1);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key>"
                    + "<RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
            headers.set("Content-Type", "application/xml");
            send(exchange, 404, xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        for (String etag : ifNoneMatch != null ? ifNoneMatch.split(",") : new String[0]) {
            if (object.etag.equals("\"" + etag.trim().replace("\"", "") + "\"")) {
                headers.set("ETag", object.etag);
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        }
        if (object.contentType != null) {
            headers.set("Content-Type", object.contentType);
        }
        headers.set("ETag", object.etag);
        headers.set("Last-Modified", object.lastModified);
        send(exchange, 200, object.data);
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
        }
        exchange.close();
    }

    /**
     * A signed streaming upload comes in chunks, each "size-in-hex;chunk-signature=...\r\n",
     * the data, then "\r\n"; a chunk of size 0 ends it.
     */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        for (;;) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String sizeHex = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).split(";")[0];
            int size = Integer.parseInt(sizeHex, 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
