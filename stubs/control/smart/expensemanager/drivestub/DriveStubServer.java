/*
 * Stand-in for Google's Drive v3 servers (https://www.googleapis.com/), which these machines
 * cannot reach. Written for this app: a small working HTTP server on the loopback interface, on a
 * port the system picks, keeping one user's Drive files in memory for as long as it runs. The
 * app's DriveServiceHelper builds the real Drive v3 client on the root URL of the setting
 * "DriveRootUrl"; pointing that setting at getRootUrl() makes the client talk to this server.
 *
 * It serves what the real client (NetHttpTransport, which cannot send PATCH) sends for the calls
 * of gdrive.DriveServiceHelper and others.Backup, and nothing more:
 *   POST   /drive/v3/files                    create, metadata only (JSON)         -> the File
 *   POST   /upload/drive/v3/files/{id}?uploadType=resumable with
 *          X-HTTP-Method-Override: PATCH      update: starts an upload session    -> 200, Location
 *   PUT    <Location>                         the content, with Content-Range      -> the File
 *                                             (308 with Range while bytes are missing)
 *   GET    /drive/v3/files?spaces=..          list by space, pageSize/pageToken    -> {"files":[..]}
 *   GET    /drive/v3/files/{id}               metadata                             -> the File
 *   GET    /download/drive/v3/files/{id}?alt=media   the content
 *   DELETE /drive/v3/files/{id}               delete                               -> 204
 * Request bodies may come gzipped (Content-Encoding: gzip) and chunked. Every request must carry
 * an "Authorization: Bearer ..." header (401 otherwise); the token itself is not checked. A File
 * is answered whole (kind, id, name, mimeType, parents, size, createdTime, modifiedTime), not cut
 * to the "fields" asked for. A list in the space "appDataFolder" holds the files whose parents
 * name it; the space "drive" holds the others. Unknown requests get 404 and are logged.
 */
package control.smart.expensemanager.drivestub;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class DriveStubServer {
    private static final String TAG = "DriveStubServer";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD_FILES = "/upload/drive/v3/files/";
    private static final String DOWNLOAD_FILES = "/download/drive/v3/files/";

    /** One stored file: its metadata and content. */
    private static class StoredFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        byte[] content = new byte[0];
        Date created;
        Date modified;
    }

    /** An upload session: the file it fills and the bytes received so far. */
    private static class Upload {
        String fileId;
        JSONObject metadata;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastId = 0;

    private DriveStubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 and an ephemeral port. */
    public static DriveStubServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final DriveStubServer drive = new DriveStubServer(httpServer);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drive.handle(exchange);
            }
        });
        httpServer.start();
        return drive;
    }

    /** The root URL for the Drive client, e.g. "http://127.0.0.1:40123/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The names of the stored files, in the order they were made. */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (StoredFile file : files.values())
            names.add(file.name);
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            Log.d(TAG, method + " " + exchange.getRequestURI());

            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required.");
                return;
            }
            synchronized (this) {
                if (path.equals(FILES) && method.equals("POST")) {
                    StoredFile file = newFile(new JSONObject(new String(body, UTF8)));
                    sendJson(exchange, 200, toJson(file));
                } else if (path.equals(FILES) && method.equals("GET")) {
                    list(exchange, query);
                } else if (path.startsWith(FILES + "/")) {
                    StoredFile file = files.get(path.substring(FILES.length() + 1));
                    if (file == null) {
                        sendError(exchange, 404, "File not found: " + path.substring(FILES.length() + 1) + ".");
                    } else if (method.equals("GET")) {
                        sendJson(exchange, 200, toJson(file));
                    } else if (method.equals("DELETE")) {
                        files.remove(file.id);
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                    } else {
                        unknown(exchange);
                    }
                } else if (path.startsWith(DOWNLOAD_FILES) && method.equals("GET") && "media".equals(query.get("alt"))) {
                    StoredFile file = files.get(path.substring(DOWNLOAD_FILES.length()));
                    if (file == null)
                        sendError(exchange, 404, "File not found: " + path.substring(DOWNLOAD_FILES.length()) + ".");
                    else
                        send(exchange, 200, file.mimeType, file.content);
                } else if (path.startsWith(UPLOAD_FILES) && "resumable".equals(query.get("uploadType"))) {
                    String id = path.substring(UPLOAD_FILES.length());
                    if (!files.containsKey(id)) {
                        sendError(exchange, 404, "File not found: " + id + ".");
                    } else if (method.equals("PATCH") && !query.containsKey("upload_id")) {
                        startUpload(exchange, id, body);
                    } else if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                        continueUpload(exchange, query.get("upload_id"), body);
                    } else {
                        unknown(exchange);
                    }
                } else {
                    unknown(exchange);
                }
            }
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "bad request: " + exchange.getRequestURI(), e);
            sendError(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private StoredFile newFile(JSONObject metadata) throws JSONException {
        StoredFile file = new StoredFile();
        file.id = "file" + (++lastId);
        file.name = metadata.optString("name", "Untitled");
        file.mimeType = metadata.optString("mimeType", "application/octet-stream");
        JSONArray parents = metadata.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++)
            file.parents.add(parents.getString(i));
        file.created = new Date();
        file.modified = file.created;
        files.put(file.id, file);
        return file;
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        boolean appData = "appDataFolder".equals(query.get("spaces"));
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if (file.parents.contains("appDataFolder") == appData)
                found.add(file);
        }
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int to = Math.min(found.size(), from + size);
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++)
            page.put(toJson(found.get(i)));
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("files", page);
        if (to < found.size())
            result.put("nextPageToken", Integer.toString(to));
        sendJson(exchange, 200, result);
    }

    private void startUpload(HttpExchange exchange, String fileId, byte[] body) throws IOException, JSONException {
        Upload upload = new Upload();
        upload.fileId = fileId;
        upload.metadata = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF8));
        String uploadId = "upload" + (++lastId);
        uploads.put(uploadId, upload);
        exchange.getResponseHeaders().set("Location",
                getRootUrl() + UPLOAD_FILES.substring(1) + fileId + "?uploadType=resumable&upload_id=" + uploadId);
        send(exchange, 200, null, new byte[0]);
    }

    /** Takes one chunk ("Content-Range: bytes first-last/total" or "bytes * /total"). */
    private void continueUpload(HttpExchange exchange, String uploadId, byte[] body) throws IOException, JSONException {
        Upload upload = uploads.get(uploadId);
        upload.received.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.lastIndexOf('/') + 1);
        if (!total.equals("*") && upload.received.size() < Long.parseLong(total)) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        StoredFile file = files.get(upload.fileId);
        if (file == null) {
            sendError(exchange, 404, "File not found: " + upload.fileId + ".");
            return;
        }
        if (upload.metadata.has("name"))
            file.name = upload.metadata.getString("name");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null)
            file.mimeType = type;
        file.content = upload.received.toByteArray();
        file.modified = new Date();
        sendJson(exchange, 200, toJson(file));
    }

    private JSONObject toJson(StoredFile file) throws JSONException {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject()
                .put("kind", "drive#file")
                .put("id", file.id)
                .put("name", file.name)
                .put("mimeType", file.mimeType)
                .put("parents", new JSONArray(file.parents))
                .put("size", Integer.toString(file.content.length))
                .put("createdTime", rfc3339.format(file.created))
                .put("modifiedTime", rfc3339.format(file.modified));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private void unknown(HttpExchange exchange) throws IOException {
        Log.w(TAG, "not served: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        sendError(exchange, 404, "Not Found");
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            sendJson(exchange, code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            send(exchange, code, null, new byte[0]);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
