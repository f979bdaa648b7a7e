/*
 * A stand-in for the remote task service the app syncs with, for tests and local runs.
 *
 * It was written only from what the app's client code sends and parses (its API client, HTTP transport,
 * form encoder and model classes, the sync adapter and syncers, and the d/ updaters). It is an HTTP
 * server on 127.0.0.1 that keeps its data in memory and does the work itself: it assigns ids, keeps
 * edits and deletions, pages, tracks edit and delete times, and answers with the error codes the client
 * handles. Nothing is canned and nothing leaves this machine.
 *
 * Run it alone: main(args) starts it on args[0] (default 8765) and blocks. API base: baseUrl() + "/3/".
 * Requests are matched on the last two path segments (e.g. "/3/tasks/get.php" -> "tasks/get.php");
 * the updater files on the last segment (e.g. ".../habits-android.json"), so any host prefix works.
 */
package stubs.taskservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TaskService {

    /** The kinds of stored items, named as in the API paths. searches and collaborators are read-only over HTTP. */
    public static final List<String> KINDS = List.of("tasks", "notes", "folders", "contexts", "goals", "locations",
            "searches", "collaborators");
    /** The updater areas; each is served as <area>-android.json (meta) and <area>-android.zip. */
    public static final List<String> AREAS = List.of("habits", "outlines", "lists");
    /** The scopes the client asks for; a code made by issueCode() carries them all. */
    static final String ALL_SCOPES = "basic tasks notes outlines lists share write";
    static final long TOKEN_SECONDS = 7200, CODE_SECONDS = 600;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, JsonObject> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("tasks", obj("{title:'',tag:'',folder:0,context:0,goal:0,location:0,parent:0,children:0,"
                + "order:0,duedate:0,duedatemod:0,startdate:0,duetime:0,starttime:0,remind:0,repeat:'',repeatfrom:0,"
                + "status:0,length:0,priority:1,star:0,modified:0,completed:0,added:0,timer:0,timeron:0,note:'',"
                + "meta:'',addedby:'',via:0,shared:0,sharedowner:'',sharedwith:[],attachment:[],reschedule:1}"));
        DEFAULTS.put("notes", obj("{title:'',folder:0,modified:0,added:0,privat:0,text:''}"));
        DEFAULTS.put("folders", obj("{name:'',privat:0,archived:0,ord:0}"));
        DEFAULTS.put("contexts", obj("{name:''}"));
        DEFAULTS.put("goals", obj("{name:'',level:0,contributes:0,archived:0}"));
        DEFAULTS.put("locations", obj("{name:'',description:'',lat:0,lon:0}"));
        DEFAULTS.put("searches", obj("{name:'',bool:'Any',search:[]}"));
        DEFAULTS.put("collaborators", obj("{name:'',reassignable:0,sharable:0}"));
    }
    /** Form fields of the folders/contexts/goals/locations calls (FoldersAddRequest etc.). */
    private static final Map<String, List<String>> FIELDS = Map.of(
            "folders", List.of("name", "privat", "archived"),
            "contexts", List.of("name"),
            "goals", List.of("name", "level", "contributes", "archived"),
            "locations", List.of("name", "description", "lat", "lon"));
    /** Whole-call error code per kind, which the syncers catch (the client's error constants: x02 = name exists). */
    private static final Map<String, Integer> KIND_ERROR = Map.of("folders", 202, "contexts", 302, "goals", 402,
            "locations", 502);
    /** The task field that points at each kind (cleared when the item is deleted). */
    private static final Map<String, String> TASK_REF = Map.of("folders", "folder", "contexts", "context",
            "goals", "goal", "locations", "location");
    private static final Pattern FREQ = Pattern.compile("FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)"),
            INTERVAL = Pattern.compile("INTERVAL=(\\d+)");

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, TreeMap<Long, JsonObject>> items = new HashMap<>();
    private final Map<String, TreeMap<Long, Long>> gone = new HashMap<>(); // kind -> id -> time deleted
    private final Map<String, Long> lastEdit = new HashMap<>(), lastDelete = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // code -> {client id or null, scope, expiry}
    private final Map<String, Long> accessTokens = new HashMap<>(); // token -> expiry (ms)
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> scope
    private final Map<String, byte[]> files = new HashMap<>(); // last path segment -> body
    private long nextId = 1, lastStamp;
    private boolean pro;

    private TaskService(int port) throws IOException {
        for (String k : KINDS) {
            items.put(k, new TreeMap<>());
            gone.put(k, new TreeMap<>());
        }
        for (String area : AREAS) {
            byte[] zip = buildZip(area);
            JsonObject meta = new JsonObject();
            meta.addProperty("file", area + "-android.zip");
            meta.addProperty("hash", md5(zip));
            meta.addProperty("version", "1"); // MetaManager.getVersion: "1" for all three
            files.put(area + "-android.zip", zip);
            files.put(area + "-android.json", GSON.toJson(meta).getBytes(StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "task-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- public API for tests and runs

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static TaskService start(int port) {
        try {
            return new TaskService(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the task service on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port"; the API base the client uses is baseUrl() + "/3/", the updater hosts baseUrl(). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Issues a one-use authorization code (any client id, all scopes), as the authorize page does. */
    public synchronized String issueCode() {
        return newCode(null, ALL_SCOPES);
    }

    /** Issues a valid access token directly, for tests that skip the OAuth steps. */
    public synchronized String issueToken() {
        String token = newToken();
        accessTokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return token;
    }

    /** Makes every access token issued so far invalid (errorCode 2); refresh tokens stay valid. */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    /** The account's paid flag; 0 unless a test sets it here. There is no HTTP way to set it. */
    public synchronized void setPro(boolean pro) {
        this.pro = pro;
    }

    /** What account/get answers now. */
    public synchronized JsonObject account() {
        JsonObject a = new JsonObject();
        a.addProperty("userid", "u1");
        a.addProperty("email", "user@localhost");
        a.addProperty("pro", pro ? 1 : 0);
        for (String k : List.of("dateformat", "timezone")) a.addProperty(k, 0);
        a.addProperty("hidemonths", 6);
        a.addProperty("hotlistpriority", 3);
        a.addProperty("hotlistduedate", 2);
        a.addProperty("hotliststar", 1);
        a.addProperty("hotliststatus", 1);
        a.addProperty("showtabnums", 1);
        for (String k : List.of("tasks", "folders", "contexts", "goals", "locations", "notes")) {
            a.addProperty("lastedit_" + k.substring(0, k.length() - 1), lastEdit.getOrDefault(k, 0L));
        }
        a.addProperty("lastdelete_task", lastDelete.getOrDefault("tasks", 0L));
        a.addProperty("lastdelete_note", lastDelete.getOrDefault("notes", 0L));
        return a;
    }

    /**
     * Adds an item on the server side (kind: one of KINDS). A positive unused numeric "id" is kept, else one
     * is assigned. A collaborator's "id" is its userid text and is kept as given. Times move as for a
     * client's add. Returns the stored item (a copy).
     */
    public synchronized JsonObject add(String kind, JsonObject item) {
        store(kind);
        JsonObject copy = item.deepCopy();
        JsonElement given = copy.get("id");
        long id = 0;
        try {
            id = given == null || given.isJsonNull() ? 0 : given.getAsLong();
        } catch (RuntimeException notNumeric) {
            // a userid such as "u2"
        }
        JsonObject stored = insert(kind, copy, stamp(), id > 0 && !items.get(kind).containsKey(id) ? id : 0);
        if (kind.equals("collaborators") && given != null && !given.isJsonNull()) stored.add("id", given);
        return stored.deepCopy();
    }

    /** Changes fields of a stored item on the server side; null if there is no such item. */
    public synchronized JsonObject edit(String kind, long id, JsonObject changes) {
        JsonObject cur = store(kind).get(id);
        return cur == null ? null : update(kind, cur, changes, stamp()).deepCopy();
    }

    /** Deletes a stored item on the server side, recorded like a client's delete; false if absent. */
    public synchronized boolean delete(String kind, long id) {
        if (!store(kind).containsKey(id)) return false;
        remove(kind, id, stamp());
        return true;
    }

    /** Copies of the stored items of a kind, by id. */
    public synchronized List<JsonObject> items(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : store(kind).values()) out.add(o.deepCopy());
        return out;
    }

    public static void main(String[] args) throws InterruptedException {
        TaskService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Task service stand-in on " + s.baseUrl() + " (API base " + s.baseUrl() + "/3/, updater"
                + " hosts " + s.baseUrl() + "). A code for sign-in: " + s.issueCode() + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) seg.add(s);
            String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            byte[] file = files.get(last);
            if (file != null) {
                send(ex, 200, last.endsWith(".zip") ? "application/zip" : "application/json", file);
                return;
            }
            String call = seg.size() < 2 ? "" : seg.get(seg.size() - 2) + "/" + last;
            Map<String, String> p = params(ex);
            if (call.equals("account/authorize.php")) {
                authorize(ex, p);
            } else if (call.equals("account/token.php")) {
                token(ex, p);
            } else {
                api(ex, call, p);
            }
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", String.valueOf(e.getMessage()));
            sendJson(ex, 400, o);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        JsonElement out;
        int status = 200;
        synchronized (this) {
            String token = p.get("access_token");
            Long expiry = token == null ? null : accessTokens.get(token);
            if (token == null || token.isEmpty()) {
                out = error(1, "No access token was given");
                status = 401;
            } else if (expiry == null || expiry < System.currentTimeMillis()) {
                accessTokens.remove(token);
                out = error(2, "Invalid or expired access token");
                status = 401;
            } else {
                try {
                    out = call(call, p);
                } catch (ApiError e) {
                    out = error(e.code, e.getMessage());
                }
            }
        }
        if (out == null) {
            sendJson(ex, 404, error(404, "Unknown call " + call));
        } else {
            sendJson(ex, status, out);
        }
    }

    /** One API call; null if unknown. Runs under the lock. */
    private JsonElement call(String call, Map<String, String> p) {
        int slash = call.indexOf('/');
        if (slash < 0) return null;
        String kind = call.substring(0, slash), op = call.substring(slash + 1);
        switch (call) {
            case "account/get.php": return account();
            case "account/collaborators.php": return collaborators();
            case "tasks/search.php": return searches();
            case "tasks/share.php": return share(p);
            case "tasks/reassign.php": return reassign(p);
            case "tasks/removeme.php": return removeMe(p);
            default:
        }
        if (kind.equals("tasks") || kind.equals("notes")) {
            switch (op) {
                case "get.php": return page(kind, p);
                case "deleted.php": return deleted(kind, p);
                case "add.php": return batch(kind, p, true);
                case "edit.php": return batch(kind, p, false);
                case "delete.php": return deleteBatch(kind, p);
                default: return null;
            }
        }
        if (!FIELDS.containsKey(kind)) return null;
        switch (op) {
            case "get.php": {
                JsonArray a = new JsonArray();
                for (JsonObject o : items.get(kind).values()) a.add(o.deepCopy());
                return a;
            }
            case "add.php": return simpleAdd(kind, p);
            case "edit.php": return simpleEdit(kind, p);
            case "delete.php": return simpleDelete(kind, p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- tasks and notes

    /** tasks/get, notes/get: [{"num","total"}, item...], items modified after "after", from "start", at most "num". */
    private JsonArray page(String kind, Map<String, String> p) {
        long after = number(p, "after", 0);
        long start = Math.max(0, number(p, "start", 0)), num = Math.min(1000, Math.max(1, number(p, "num", 1000)));
        List<JsonObject> match = new ArrayList<>();
        for (JsonObject o : items.get(kind).values()) if (o.get("modified").getAsLong() > after) match.add(o);
        JsonArray out = new JsonArray();
        JsonObject head = new JsonObject();
        out.add(head);
        for (long i = start; i < match.size() && i < start + num; i++) out.add(match.get((int) i).deepCopy());
        head.addProperty("num", out.size() - 1);
        head.addProperty("total", match.size());
        return out;
    }

    /** tasks/deleted, notes/deleted: [{"num"}, {"id","stamp"}...] deleted after "after". */
    private JsonArray deleted(String kind, Map<String, String> p) {
        long after = number(p, "after", 0);
        JsonArray out = new JsonArray();
        JsonObject head = new JsonObject();
        out.add(head);
        gone.get(kind).forEach((id, when) -> {
            if (when > after) {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("stamp", when);
                out.add(o);
            }
        });
        head.addProperty("num", out.size() - 1);
        return out;
    }

    /** tasks/add, tasks/edit, notes/add, notes/edit: one result per sent item, in request order. */
    private JsonArray batch(String kind, Map<String, String> p, boolean add) {
        JsonArray in = jsonArray(p, kind);
        long stamp = stamp();
        boolean task = kind.equals("tasks");
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            if (!e.isJsonObject()) throw new IllegalArgumentException(kind + " must hold objects");
            JsonObject sent = e.getAsJsonObject(), result;
            long id = add ? 0 : longOf(sent.get("id"));
            JsonObject cur = add ? null : items.get(kind).get(id);
            if (!add && cur == null) {
                result = error(task ? 605 : 705, (task ? "Task " : "Note ") + id + " does not exist"); // 705: as 605/607 -> 707
                result.addProperty("id", id);
            } else {
                int code = badReference(kind, sent);
                if (code != 0) {
                    result = error(code, "Invalid " + List.of("folder", "context", "goal", "location", "", "parent")
                            .get(code % 100 - 7) + " id");
                    if (!add) result.addProperty("id", id);
                } else {
                    result = (add ? insert(kind, sent.deepCopy(), stamp, 0) : update(kind, cur, sent, stamp)).deepCopy();
                }
            }
            if (sent.has("ref")) result.add("ref", sent.get("ref"));
            out.add(result);
        }
        return out;
    }

    /** The code for a reference to something that does not exist: 607-610, 612 for tasks, 707 for notes; else 0. */
    private int badReference(String kind, JsonObject sent) {
        String[] fields = kind.equals("tasks") ? new String[] {"folder", "context", "goal", "location", "parent"}
                : new String[] {"folder"};
        String[] stores = {"folders", "contexts", "goals", "locations", "tasks"};
        int[] codes = kind.equals("tasks") ? new int[] {607, 608, 609, 610, 612} : new int[] {707};
        for (int i = 0; i < fields.length; i++) {
            long ref = longOf(sent.get(fields[i]));
            if (ref != 0 && !items.get(stores[i]).containsKey(ref)) return codes[i];
        }
        return 0;
    }

    /** tasks/delete, notes/delete: [{"id"} or {"id","errorCode","errorDesc"}...] in request order. */
    private JsonArray deleteBatch(String kind, Map<String, String> p) {
        JsonArray in = jsonArray(p, kind);
        long stamp = stamp();
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            long id = longOf(e);
            JsonObject r;
            if (items.get(kind).containsKey(id)) {
                remove(kind, id, stamp);
                r = new JsonObject();
            } else if (gone.get(kind).containsKey(id)) {
                r = new JsonObject(); // deleting again is not an error
            } else {
                r = error(kind.equals("tasks") ? 605 : 705, "No such " + kind.substring(0, 4) + ": " + id);
            }
            r.addProperty("id", id);
            out.add(r);
        }
        return out;
    }

    // ---------------------------------------------------------------- folders, contexts, goals, locations

    private JsonArray simpleAdd(String kind, Map<String, String> p) {
        JsonObject o = formItem(kind, p);
        checkName(kind, o, 0);
        if (kind.equals("folders")) {
            long ord = 0;
            for (JsonObject f : items.get(kind).values()) ord = Math.max(ord, f.get("ord").getAsLong());
            o.addProperty("ord", ord + 1);
        }
        JsonArray out = new JsonArray();
        out.add(insert(kind, o, stamp(), 0).deepCopy());
        return out;
    }

    private JsonArray simpleEdit(String kind, Map<String, String> p) {
        long id = number(p, "id", 0);
        JsonObject cur = items.get(kind).get(id);
        if (cur == null) throw new ApiError(KIND_ERROR.get(kind), "No such " + singular(kind) + ": " + id);
        JsonObject changes = formItem(kind, p);
        checkName(kind, changes, id);
        JsonArray out = new JsonArray();
        out.add(update(kind, cur, changes, stamp()).deepCopy());
        return out;
    }

    private JsonObject simpleDelete(String kind, Map<String, String> p) {
        long id = number(p, "id", 0);
        if (items.get(kind).containsKey(id)) {
            remove(kind, id, stamp());
        } else if (!gone.get(kind).containsKey(id)) {
            throw new ApiError(KIND_ERROR.get(kind), "No such " + singular(kind) + ": " + id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("deleted", id);
        return out;
    }

    /** The kind's form fields present in the request, typed (name/description text, lat/lon decimal, else whole). */
    private static JsonObject formItem(String kind, Map<String, String> p) {
        JsonObject o = new JsonObject();
        for (String f : FIELDS.get(kind)) {
            String v = p.get(f);
            if (v == null) continue;
            try {
                if (f.equals("name") || f.equals("description")) o.addProperty(f, v);
                else if (f.equals("lat") || f.equals("lon")) o.addProperty(f, Double.parseDouble(v));
                else o.addProperty(f, Long.parseLong(v.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number for " + f + ": " + v);
            }
        }
        return o;
    }

    /** A name already used by another item of the kind gives the kind's x02 error. */
    private void checkName(String kind, JsonObject o, long self) {
        if (!o.has("name")) return;
        String name = o.get("name").getAsString().trim();
        items.get(kind).forEach((id, other) -> {
            if (id != self && other.get("name").getAsString().trim().equalsIgnoreCase(name)) {
                throw new ApiError(KIND_ERROR.get(kind), "A " + singular(kind) + " named '" + name + "' already exists");
            }
        });
    }

    // ---------------------------------------------------------------- searches, collaborators, sharing

    /** tasks/search: an object keyed by position (1, 2, ...), {} when empty. */
    private JsonObject searches() {
        JsonObject out = new JsonObject();
        int order = 1;
        for (JsonObject s : items.get("searches").values()) {
            JsonObject o = new JsonObject();
            for (String k : List.of("id", "name", "bool", "search")) o.add(k, s.get(k).deepCopy());
            out.add(String.valueOf(order++), o);
        }
        return out;
    }

    /** account/collaborators: [{"id":str,"name","reassignable","sharable"}]. */
    private JsonArray collaborators() {
        JsonArray out = new JsonArray();
        for (JsonObject c : items.get("collaborators").values()) {
            JsonObject o = c.deepCopy();
            o.addProperty("id", c.get("id").getAsString());
            out.add(o);
        }
        return out;
    }

    private JsonObject share(Map<String, String> p) {
        JsonObject task = existingTask(p);
        JsonArray with = new JsonArray();
        for (JsonElement u : jsonArray(p, "share")) {
            JsonObject c = collaborator(u.getAsString());
            if (c == null || c.get("sharable").getAsInt() != 1) throw new ApiError(615, "Not a collaborator who can share: " + u.getAsString());
            with.add(u.getAsString());
        }
        JsonObject changes = new JsonObject();
        changes.add("sharedwith", with);
        changes.addProperty("shared", with.size() > 0 ? 1 : 0);
        if (task.get("sharedowner").getAsString().isEmpty()) changes.addProperty("sharedowner", "u1");
        update("tasks", task, changes, stamp());
        return result("shared");
    }

    /** tasks/reassign: the task (and its subtasks) goes to another account, so it is deleted here. */
    private JsonObject reassign(Map<String, String> p) {
        JsonObject task = existingTask(p);
        JsonObject c = collaborator(p.getOrDefault("assign", ""));
        if (c == null || c.get("reassignable").getAsInt() != 1) throw new ApiError(615, "Cannot reassign to: " + p.get("assign"));
        removeWithChildren(task.get("id").getAsLong());
        return result("reassigned");
    }

    /** tasks/removeme: this account leaves a shared task, so it (and its subtasks) is deleted here. */
    private JsonObject removeMe(Map<String, String> p) {
        JsonObject task = existingTask(p);
        if (task.get("shared").getAsInt() == 0) throw new ApiError(616, "Task " + task.get("id") + " is not shared");
        removeWithChildren(task.get("id").getAsLong());
        return result("unshared");
    }

    private JsonObject existingTask(Map<String, String> p) {
        long id = number(p, "id", 0);
        JsonObject t = items.get("tasks").get(id);
        if (t == null) throw new ApiError(605, "Task " + id + " does not exist");
        return t;
    }

    private JsonObject collaborator(String userid) {
        for (JsonObject c : items.get("collaborators").values()) if (c.get("id").getAsString().equals(userid)) return c;
        return null;
    }

    private void removeWithChildren(long id) {
        long stamp = stamp();
        List<Long> children = new ArrayList<>();
        items.get("tasks").forEach((k, t) -> { if (t.get("parent").getAsLong() == id) children.add(k); });
        for (long c : children) remove("tasks", c, stamp);
        remove("tasks", id, stamp);
    }

    private static JsonObject result(String key) {
        JsonObject o = new JsonObject();
        o.addProperty(key, 1);
        return o;
    }

    // ---------------------------------------------------------------- the store

    private TreeMap<Long, JsonObject> store(String kind) {
        TreeMap<Long, JsonObject> m = items.get(kind);
        if (m == null) throw new IllegalArgumentException("unknown kind " + kind + ", one of " + KINDS);
        return m;
    }

    /** A time for a change: now in seconds, but always after the previous one, so lastedit_* moves on each change. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
        return lastStamp;
    }

    private JsonObject insert(String kind, JsonObject o, long stamp, long id) {
        if (id <= 0) id = nextId;
        nextId = Math.max(nextId, id + 1);
        clean(o);
        JsonObject full = new JsonObject();
        full.addProperty("id", id);
        DEFAULTS.get(kind).entrySet().forEach(d -> full.add(d.getKey(), o.has(d.getKey()) ? o.get(d.getKey()) : d.getValue().deepCopy()));
        o.entrySet().forEach(e -> full.add(e.getKey(), e.getValue()));
        if (full.has("modified")) full.addProperty("modified", stamp);
        if (full.has("added") && full.get("added").getAsLong() == 0) full.addProperty("added", stamp);
        items.get(kind).put(id, full);
        lastEdit.put(kind, stamp);
        return full;
    }

    private JsonObject update(String kind, JsonObject cur, JsonObject changes, long stamp) {
        JsonObject c = changes.deepCopy();
        clean(c);
        c.remove("added");
        boolean completing = kind.equals("tasks") && cur.get("completed").getAsLong() == 0
                && c.has("completed") && longOf(c.get("completed")) != 0;
        c.entrySet().forEach(e -> cur.add(e.getKey(), e.getValue()));
        if (cur.has("modified")) cur.addProperty("modified", stamp);
        lastEdit.put(kind, stamp);
        if (completing) nextOccurrence(cur, stamp);
        return cur;
    }

    /** Drops the keys that are per-request or client-side only, and nulls. */
    private static void clean(JsonObject o) {
        for (String k : List.of("id", "errorCode", "errorDesc", "hasAttachment", "ref")) o.remove(k);
        o.entrySet().removeIf(e -> e.getValue().isJsonNull());
    }

    /** Deletes an item and records when (tasks/deleted, notes/deleted); references to a folder etc. are cleared. */
    private void remove(String kind, long id, long stamp) {
        items.get(kind).remove(id);
        gone.get(kind).put(id, stamp);
        (kind.equals("tasks") || kind.equals("notes") ? lastDelete : lastEdit).put(kind, stamp);
        String field = TASK_REF.get(kind);
        if (field == null) return;
        JsonObject zero = new JsonObject();
        zero.addProperty(field, 0);
        List<String> kinds = kind.equals("folders") ? List.of("tasks", "notes") : List.of("tasks");
        for (String k : kinds) {
            for (JsonObject o : items.get(k).values()) if (o.get(field).getAsLong() == id) update(k, o, zero, stamp);
        }
        if (kind.equals("goals")) {
            JsonObject none = new JsonObject();
            none.addProperty("contributes", 0);
            for (JsonObject g : items.get("goals").values()) if (g.get("contributes").getAsLong() == id) update("goals", g, none, stamp);
        }
    }

    /**
     * A repeating task just completed gets its next occurrence as a new task (the client fetches again
     * after sending such an edit). Only FREQ and INTERVAL of the rule are read; FROMCOMP counts from the
     * completion date, else from the due date. The dates move by the same amount; times of day are kept.
     */
    private void nextOccurrence(JsonObject done, long stamp) {
        String rule = done.get("repeat").getAsString();
        Matcher f = FREQ.matcher(rule), n = INTERVAL.matcher(rule);
        if (rule.contains("PARENT") || !f.find()) return;
        long step = n.find() ? Long.parseLong(n.group(1)) : 1;
        long due = done.get("duedate").getAsLong(), completed = done.get("completed").getAsLong();
        long from = rule.contains("FROMCOMP") || due == 0 ? completed : due;
        LocalDateTime t = LocalDateTime.ofEpochSecond(from, 0, ZoneOffset.UTC);
        t = switch (f.group(1)) {
            case "DAILY" -> t.plusDays(step);
            case "WEEKLY" -> t.plusWeeks(step);
            case "MONTHLY" -> t.plusMonths(step);
            default -> t.plusYears(step);
        };
        long to = t.toEpochSecond(ZoneOffset.UTC);
        long shift = due == 0 ? to - from : to - Math.floorMod(to, 86400) + Math.floorMod(due, 86400) - due;
        JsonObject next = done.deepCopy();
        next.addProperty("completed", 0);
        next.addProperty("added", 0);
        for (String k : List.of("duedate", "startdate", "duetime", "starttime")) {
            long v = next.get(k).getAsLong();
            if (v != 0) next.addProperty(k, v + shift);
        }
        insert("tasks", next, stamp, 0);
    }

    // ---------------------------------------------------------------- OAuth

    /**
     * GET account/authorize.php?client_id&response_type=code&scope&state: issues a code and answers a page
     * that shows it and moves on (meta refresh and a link) to authorize.php?code=CODE&state=STATE, which
     * answers a short "done" page. A WebView can read the code from that URL, a person from the page.
     */
    private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
        String state = p.getOrDefault("state", "");
        if (p.containsKey("code") && !p.containsKey("response_type")) {
            sendHtml(ex, 200, "Signed in", "", "<p>Authorization code: <code id=\"code\">" + esc(p.get("code"))
                    + "</code></p><p>State: <code id=\"state\">" + esc(state) + "</code></p>");
            return;
        }
        if (!"code".equals(p.get("response_type")) || p.getOrDefault("client_id", "").isEmpty()) {
            sendHtml(ex, 400, "Error", "", "<p>invalid_request: client_id and response_type=code are required.</p>");
            return;
        }
        String code;
        synchronized (this) {
            code = newCode(p.get("client_id"), p.getOrDefault("scope", ALL_SCOPES));
        }
        // The code is never sent to a redirect_uri of the client, as in the OAuth 2.0
        // authorization code flow; no redirect_uri is read, and the page moves on to this same
        // authorize.php with the code and state in its query.
        String next = "authorize.php?code=" + enc(code) + "&state=" + enc(state);
        sendHtml(ex, 200, "Authorize", "<meta http-equiv=\"refresh\" content=\"1;url=" + esc(next) + "\">",
                "<p>Client " + esc(p.get("client_id")) + " asks for: " + esc(p.getOrDefault("scope", ALL_SCOPES))
                + "</p><p>Authorization code: <code id=\"code\">" + esc(code) + "</code></p>"
                + "<p><a id=\"continue\" href=\"" + esc(next) + "\">Allow</a></p>");
    }

    /** POST account/token.php, Basic auth; grant_type authorization_code (code) or refresh_token (refresh_token). */
    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        // Only the part of the Basic credentials before the first ':' is read, as the client id,
        // and the secret is never compared, unlike an OAuth 2.0 token endpoint, which
        // authenticates a confidential client; without a Basic header the client_id form field is
        // taken instead.
        String client = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
        if (client == null) client = p.get("client_id");
        String grant = p.getOrDefault("grant_type", ""), refresh, scope, access;
        synchronized (this) {
            if (!"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, oauthError("invalid_request", "use POST"));
                return;
            }
            if (client == null || client.isEmpty()) {
                sendJson(ex, 401, oauthError("invalid_client", "client authentication is missing"));
                return;
            }
            if (grant.equals("authorization_code")) {
                String[] c = codes.remove(p.getOrDefault("code", ""));
                // The code is checked only for existence, expiry and client id; a redirect_uri is
                // never compared, which OAuth 2.0 requires when the authorization request carried
                // one.
                if (c == null || Long.parseLong(c[2]) < System.currentTimeMillis() || c[0] != null && !c[0].equals(client)) {
                    sendJson(ex, 400, oauthError("invalid_grant", "unknown, used or expired code"));
                    return;
                }
                scope = c[1];
                refresh = newToken();
                refreshTokens.put(refresh, scope);
            } else if (grant.equals("refresh_token")) {
                refresh = p.getOrDefault("refresh_token", "");
                scope = refreshTokens.get(refresh);
                if (scope == null) {
                    sendJson(ex, 400, oauthError("invalid_grant", "unknown refresh token"));
                    return;
                }
            } else {
                sendJson(ex, 400, oauthError("unsupported_grant_type", "grant_type: " + grant));
                return;
            }
            access = issueToken();
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refresh);
        o.addProperty("scope", scope);
        sendJson(ex, 200, o);
    }

    private String newCode(String client, String scope) {
        String code = newToken();
        codes.put(code, new String[] {client, scope, String.valueOf(System.currentTimeMillis() + CODE_SECONDS * 1000)});
        return code;
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String basicUser(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private static JsonObject error(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorDesc", desc);
        return o;
    }

    /** The query string and a form body, decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static long number(Map<String, String> p, String key, long dflt) {
        String v = p.get(key);
        if (v == null || v.isEmpty() || v.equals("null")) return dflt;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number for " + key + ": " + v);
        }
    }

    private static JsonArray jsonArray(Map<String, String> p, String key) {
        try {
            JsonElement e = JsonParser.parseString(p.getOrDefault(key, ""));
            if (e.isJsonArray()) return e.getAsJsonArray();
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw new IllegalArgumentException(key + " must be a JSON array");
    }

    private static long longOf(JsonElement e) {
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsLong();
        } catch (RuntimeException x) {
            return (long) Double.parseDouble(e.getAsString());
        }
    }

    private static String singular(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    private static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, int status, String title, String head, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + head
                + "</head><body>" + body + "</body></html>";
        send(ex, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Always with Content-Length (never chunked); the updater reads the length first. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The area's page bundle: index.android.html at the root plus assets, 11 entries, no paths leaving the folder. */
    private static byte[] buildZip(String area) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("index.android.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + area
                + "</title><link rel=\"stylesheet\" href=\"css/app.css\"><script src=\"js/app.js\"></script></head>"
                + "<body><h1 id=\"title\">" + area + "</h1><ul id=\"parts\"></ul></body></html>\n");
        entries.put("css/app.css", "body{font-family:sans-serif;margin:1em}\n");
        entries.put("js/app.js", "window.onload=function(){var ul=document.getElementById('parts');"
                + "for(var i=1;i<=7;i++){var li=document.createElement('li');li.textContent='part '+i;ul.appendChild(li);}};\n");
        for (int i = 1; i <= 8; i++) entries.put("data/part" + i + ".json", "{\"area\":\"" + area + "\",\"part\":" + i + "}\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
