/*
 * Stand-in for the Cockpit REST service and for the Slack incoming webhook, for local runs, the
 * example and the tests. It is not the real service: it keeps everything in memory and computes
 * every answer from what the client sent or stored before, on the paths CockpitHttpClient uses.
 */
package io.quavomex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CockpitStub {

    private static final String REST = "/cockpit/service/rest/";
    private static final String PROCESS = "module_1_1-process-process_processdescription";
    private static final String EXECUTION = "module_1_1-procex-procex_executionstore";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String user;
    private final String password;
    private final String css;
    /** Stored objects by entity, then by cockpitId. */
    private final Map<String, Map<String, JsonObject>> store = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final List<String> slackMessages = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    /** Arguments: [port [user [password [css file]]]]; defaults 8099, admin, admin, the bundled CSS. */
    public static void main(String[] args) throws IOException {
        CockpitStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, args.length > 1 ? args[1] : "admin",
                args.length > 2 ? args[2] : "admin", args.length > 3 ? Path.of(args[3]) : null);
        System.out.println("Cockpit stand-in on http://127.0.0.1:" + stub.getPort() + REST);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. A null CSS file serves the bundled one. */
    public static CockpitStub start(int port, String user, String password, Path cssFile) throws IOException {
        String css;
        if (cssFile != null) {
            css = Files.readString(cssFile);
        } else {
            try (InputStream in = CockpitStub.class.getResourceAsStream("/cicd.css")) {
                css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new CockpitStub(port, user, password, css);
    }

    private CockpitStub(int port, String user, String password, String css) throws IOException {
        this.user = user;
        this.password = password;
        this.css = css;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getSlackMessages() {
        return slackMessages;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // the path alone, so that a request line with an absolute URI (as sent to a proxy) is served too
            String path = ex.getRequestURI().getPath();
            // Any POST under /services/ is stored and answered 200 "ok" in this stub, whatever the
            // webhook path or body, unlike Slack, which answers an unknown webhook or an invalid
            // message payload with an error status.
            if (path.startsWith("/services/") && "POST".equals(ex.getRequestMethod())) {
                String message = new String(body, StandardCharsets.UTF_8);
                slackMessages.add(message);
                System.out.println("Slack " + path + ": " + message);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8), "text/plain", true);
            } else if (!path.startsWith(REST)) {
                notFound(ex, path);
            } else {
                String login = login(ex);
                if (login == null) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cockpit\"");
                    answer(ex, 401, false, null, details("Not authorized", "AUTH_REFUSED"));
                } else {
                    route(ex, login, path.substring(REST.length()).split("/"), query(ex), body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The logged-in user name (with "#scope" where given), or null when refused. */
    private String login(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        String name = decoded.substring(0, Math.max(decoded.indexOf(':'), 0));
        String pass = decoded.substring(decoded.indexOf(':') + 1);
        // a licence login ("<licensekey>/<user>") is always refused
        if (name.contains("/") || !user.equals(name.split("#", 2)[0]) || !password.equals(pass)) {
            return null;
        }
        return name;
    }

    private void route(HttpExchange ex, String login, String[] seg, Map<String, String> query, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String app = seg[0] + "/" + (seg.length > 1 ? seg[1] : "");
        switch (app) {
        case "user/about":
            ok(ex, about(login));
            break;
        case "organizationapp/assignment":
            ok(ex, create("organizationapp-assignment", json(body)));
            break;
        case "searchapp/search":
            search(ex, query);
            break;
        case "clientdomain/cicd":
            ok(ex, new JsonPrimitive(css));
            break;
        case "expressionsapp/eval":
            JsonObject root = new JsonObject();
            root.add("user", about(login));
            root.addProperty("params", query.get("params"));
            JsonElement value = root;
            for (String name : seg[2].split("-")) {
                value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null;
            }
            if (value == null || value.isJsonNull()) {
                notFound(ex, "expression " + seg[2]);
            } else {
                ok(ex, value);
            }
            break;
        case "processapp/process":
            process(ex, method, seg, body);
            break;
        case "taskapp/task":
            JsonObject task = entity(EXECUTION).get(seg[2]);
            if (task == null) {
                notFound(ex, "task " + seg[2]);
            } else if ("form".equals(seg[3]) && "GET".equals(method)) {
                ok(ex, form(seg[2], task.get("processid").getAsString()));
            } else {
                task.addProperty("status", seg[3]);
                ok(ex, new JsonPrimitive(seg[3]));
            }
            break;
        default:
            if ("domainapp".equals(seg[0]) && seg.length > 1) {
                domain(ex, method, seg, query, body);
            } else if ("contentapp".equals(seg[0]) && seg.length > 3) {
                content(ex, method, seg, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
            } else {
                notFound(ex, String.join("/", seg));
            }
        }
    }

    private void domain(HttpExchange ex, String method, String[] seg, Map<String, String> query, byte[] body) throws IOException {
        String entity = seg[1];
        Map<String, JsonObject> objects = entity(entity);
        String id = seg.length > 2 ? seg[2] : null;
        if ("POST".equals(method)) {
            ok(ex, create(entity, json(body)));
        } else if ("PUT".equals(method)) {
            JsonObject target = id != null ? objects.get(id) : null;
            if (id != null && target == null) {
                notFound(ex, entity + " " + id);
                return;
            }
            if (id == null && query.containsKey("contextKey")) {
                target = byContext(objects, query.get("contextKey"), query.get("contextId"));
            }
            if (target == null) {
                ok(ex, create(entity, json(body)));
                return;
            }
            boolean ignoreNulls = "true".equals(query.get("ignoreNulls"));
            JsonObject updated = ignoreNulls ? target.deepCopy() : new JsonObject();
            for (Map.Entry<String, JsonElement> field : json(body).entrySet()) {
                if (!ignoreNulls || !field.getValue().isJsonNull()) {
                    updated.add(field.getKey(), field.getValue());
                }
            }
            updated.add("cockpitId", target.get("cockpitId"));
            objects.put(target.get("cockpitId").getAsString(), updated);
            ok(ex, updated);
        } else if ("DELETE".equals(method)) {
            JsonObject removed = objects.remove(id);
            if (removed == null) {
                notFound(ex, entity + " " + id);
            } else {
                ok(ex, removed);
            }
        } else if (id == null) {
            JsonArray list = new JsonArray();
            int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : Integer.MAX_VALUE;
            for (JsonObject object : objects.values()) {
                if (list.size() < pageSize && (query.get("q") == null || contains(object, query.get("q")))) {
                    list.add(object);
                }
            }
            ok(ex, list);
        } else if ("context".equals(id) && seg.length > 5) {
            JsonArray related = new JsonArray();
            for (Map.Entry<String, Map<String, JsonObject>> other : store.entrySet()) {
                JsonObject match = byContext(other.getValue(), seg[3], seg[4]);
                if (!other.getKey().equals(entity) && match != null) {
                    related.add(match);
                }
            }
            ok(ex, related);
        } else {
            JsonObject found = "search".equals(id) ? byContext(objects, query.get("contextKey"), query.get("contextId")) : objects.get(id);
            if (found == null) {
                notFound(ex, entity + " " + id);
            } else {
                ok(ex, found);
            }
        }
    }

    private void search(HttpExchange ex, Map<String, String> query) throws IOException {
        String entity = query.containsKey("query") ? query.get("query") : query.get("entity");
        JsonArray data = new JsonArray();
        for (JsonObject object : entity(entity).values()) {
            if (query.get("objId") == null || query.get("objId").equals(object.get("cockpitId").getAsString())) {
                data.add(object);
            }
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        ok(ex, result);
    }

    private void process(HttpExchange ex, String method, String[] seg, byte[] body) throws IOException {
        JsonObject process = null;
        for (JsonObject candidate : entity(PROCESS).values()) {
            if (candidate.has("processid") && candidate.get("processid").getAsString().equals(seg[2])) {
                process = candidate;
            }
        }
        if (process == null) {
            notFound(ex, "process " + seg[2]);
        } else if ("start".equals(seg[3]) && "POST".equals(method)) {
            JsonObject execution = new JsonObject();
            execution.addProperty("processid", seg[2]);
            execution.add("variables", body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            ok(ex, create(EXECUTION, execution));
        } else {
            ok(ex, form(process.get("cockpitId").getAsString(), seg[2]));
        }
    }

    private void content(HttpExchange ex, String method, String[] seg, Map<String, String> query, byte[] body, String contentType)
            throws IOException {
        if ("upload".equals(seg.length > 4 ? seg[4] : null) && "POST".equals(method)) {
            byte[] file = filePart(body, contentType);
            if (file == null) {
                answer(ex, 400, false, null, details("No file part", "NO_FILE"));
                return;
            }
            String id = String.valueOf(ids.incrementAndGet());
            contents.put(id, file);
            JsonObject ref = new JsonObject();
            ref.addProperty("cockpitId", id);
            ref.addProperty("contextKey", query.get("contextKey"));
            ref.addProperty("contextIdentifier", query.get("contextId"));
            JsonObject envelope = envelope(true, ref, null);
            send(ex, 200, gson.toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json", true);
        } else if (contents.containsKey(seg[2])) {
            send(ex, 200, contents.get(seg[2]), "application/octet-stream", true);
        } else {
            notFound(ex, "content " + seg[2]);
        }
    }

    /** The bytes of the multipart field "file", or null when there is none. */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf(boundary, start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private Map<String, JsonObject> entity(String entity) {
        return store.computeIfAbsent(String.valueOf(entity), key -> new LinkedHashMap<>());
    }

    private JsonObject create(String entity, JsonObject object) {
        String id = String.valueOf(ids.incrementAndGet());
        object.addProperty("cockpitId", id);
        entity(entity).put(id, object);
        return object;
    }

    private static JsonObject byContext(Map<String, JsonObject> objects, String contextKey, String contextId) {
        for (JsonObject object : objects.values()) {
            if (field(object, "objexternalcontextcode").equals(contextKey) && field(object, "objexternalcontentproviderrecordid").equals(contextId)) {
                return object;
            }
        }
        return null;
    }

    private static String field(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean contains(JsonObject object, String text) {
        for (String name : object.keySet()) {
            if (field(object, name).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject about(String login) {
        JsonObject about = new JsonObject();
        String[] parts = login.split("#", 2);
        about.addProperty("name", parts[0]);
        about.addProperty("scope", parts.length > 1 ? parts[1] : null);
        return about;
    }

    private static JsonObject form(String id, String title) {
        JsonObject form = new JsonObject();
        form.addProperty("id", id);
        form.addProperty("title", title);
        return form;
    }

    private JsonObject json(byte[] body) {
        JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JsonObject details(String message, String messageId) {
        JsonObject child = new JsonObject();
        child.addProperty("severity", "ERROR");
        child.addProperty("message", message);
        child.addProperty("messageId", messageId);
        JsonObject details = child.deepCopy();
        JsonArray children = new JsonArray();
        children.add(child);
        details.add("childEntries", children);
        return details;
    }

    private void notFound(HttpExchange ex, String what) throws IOException {
        answer(ex, 404, false, null, details(what + " not found", "NOT_FOUND"));
    }

    private void ok(HttpExchange ex, JsonElement result) throws IOException {
        answer(ex, 200, true, result, null);
    }

    private static JsonObject envelope(boolean success, JsonElement result, JsonObject details) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", success);
        envelope.add("result", result);
        envelope.add("details", details);
        return envelope;
    }

    /** A JSON envelope, sent chunked (without Content-Length). */
    private void answer(HttpExchange ex, int code, boolean success, JsonElement result, JsonObject details) throws IOException {
        send(ex, code, gson.toJson(envelope(success, result, details)).getBytes(StandardCharsets.UTF_8), "application/json", false);
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String contentType, boolean withLength) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, withLength ? bytes.length : 0);
        ex.getResponseBody().write(bytes);
    }
}
