// Stand-in for the upload worker (https://thumbnail-worker.example) and the R2 bucket behind its
// presigned URLs: an HTTP server on loopback that hands out upload URLs pointing back at itself,
// keeps the PUT bytes, and confirms a photo only when its original is stored. R2UploadService uses
// it when the system property gallenex.workerBaseUrl holds baseUrl().
package com.gallenex.stubs.uploadworker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorkerServer {

    public static final String BASE_URL_PROPERTY = "gallenex.workerBaseUrl";
    private static final String[] THUMB_SIZES = {"200", "400", "1920", "3840"};
    private static final long URL_LIFETIME_SECONDS = 900;

    private final HttpServer server;
    /** Stored objects by object path, e.g. "uid/view/original/photo.jpg". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Object path each handed-out signature may write. */
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    /** Photo ids confirmed through /confirm-upload. */
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    /** Forced answers per endpoint ("/upload-url", "/r2", ...): status and how many remain. */
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();

    private UploadWorkerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on an ephemeral loopback port. */
    public static UploadWorkerServer start() throws IOException {
        UploadWorkerServer worker = new UploadWorkerServer();
        worker.server.start();
        return worker;
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public byte[] getObject(String path) {
        return objects.get(path);
    }

    public Set<String> objectPaths() {
        return objects.keySet();
    }

    public Set<String> confirmedPhotoIds() {
        return confirmed;
    }

    /** The next {@code times} requests to {@code endpoint} get {@code status} and an error body. */
    public void failNext(String endpoint, int status, int times) {
        failures.put(endpoint, new int[] {status, times});
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.startsWith("/r2/") ? "/r2" : path;
            int[] failure = failures.get(endpoint);
            if (failure != null && failure[1]-- > 0) {
                send(exchange, failure[0], error("Forced failure " + failure[0]));
                return;
            }
            String method = exchange.getRequestMethod();
            if (endpoint.equals("/r2")) {
                handleObject(exchange, method, path.substring("/r2/".length()));
                return;
            }
            if (!method.equals("POST")) {
                send(exchange, 405, error("Method not allowed"));
                return;
            }
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = request.optString("userId");
            String viewId = request.optString("viewId");
            String photoId = request.optString("photoId");
            if (userId.isEmpty() || viewId.isEmpty() || photoId.isEmpty()) {
                send(exchange, 400, error("userId, viewId and photoId are required"));
                return;
            }
            String prefix = userId + "/" + viewId + "/";
            String expiresAt = Instant.now().plusSeconds(URL_LIFETIME_SECONDS).toString();
            JSONObject response = new JSONObject();
            switch (path) {
                case "/upload-url": {
                    String originalPath = prefix + "original/" + photoId + ".jpg";
                    response.put("uploadUrl", presign(originalPath))
                            .put("originalPath", originalPath)
                            .put("expiresAt", expiresAt);
                    break;
                }
                case "/upload-urls": {
                    for (String size : THUMB_SIZES) {
                        String thumbPath = prefix + "thumb" + size + "/" + photoId + ".jpg";
                        response.put("thumb" + size + "Url", presign(thumbPath))
                                .put("thumb" + size + "Path", thumbPath);
                    }
                    response.put("expiresAt", expiresAt);
                    break;
                }
                case "/upload-url-raw": {
                    String extension = request.optString("extension");
                    if (extension.isEmpty()) {
                        send(exchange, 400, error("extension is required"));
                        return;
                    }
                    String rawPath = prefix + "raw/" + photoId + "." + extension;
                    response.put("uploadUrl", presign(rawPath))
                            .put("rawPath", rawPath)
                            .put("expiresAt", expiresAt);
                    break;
                }
                case "/confirm-upload": {
                    String originalPath = prefix + "original/" + photoId + ".jpg";
                    if (!objects.containsKey(originalPath)) {
                        send(exchange, 404, error("Original not uploaded: " + originalPath));
                        return;
                    }
                    JSONObject urls = new JSONObject().put("full", publicUrl(originalPath));
                    for (String size : THUMB_SIZES) {
                        String thumbPath = prefix + "thumb" + size + "/" + photoId + ".jpg";
                        if (objects.containsKey(thumbPath)) urls.put("thumb" + size, publicUrl(thumbPath));
                    }
                    response.put("success", true).put("photoId", photoId).put("urls", urls);
                    confirmed.add(photoId);
                    break;
                }
                default:
                    send(exchange, 404, error("Unknown endpoint " + path));
                    return;
            }
            send(exchange, 200, response.toString());
        } catch (JSONException e) {
            send(exchange, 400, error("Invalid JSON: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /** PUT through a presigned URL stores the bytes; GET reads a stored object back. */
    private void handleObject(HttpExchange exchange, String method, String objectPath) throws IOException {
        if (method.equals("PUT")) {
            String query = exchange.getRequestURI().getQuery();
            String signature = query != null && query.startsWith("signature=") ? query.substring(10) : "";
            if (!objectPath.equals(grants.get(signature))) {
                send(exchange, 403, error("Signature does not match " + objectPath));
                return;
            }
            objects.put(objectPath, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "");
        } else if (method.equals("GET") && objects.containsKey(objectPath)) {
            byte[] bytes = objects.get(objectPath);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            send(exchange, 404, error("No object " + objectPath));
        }
    }

    private String presign(String objectPath) {
        String signature = UUID.randomUUID().toString();
        // Grants never expire, so a URL still works after its reported expiresAt. Presigned URLs
        // of S3-compatible storage are refused once expired, so expiry cannot be tested against
        // this server.
        grants.put(signature, objectPath);
        return publicUrl(objectPath) + "?signature=" + signature;
    }

    private String publicUrl(String objectPath) {
        return baseUrl() + "/r2/" + objectPath;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
