/*
 * Stands in for the vehicle-tracking server that the app's ApiManager talks to (the "*.aspx" API:
 * form-encoded "a=<action>" parameters, cookie session, JSON answers) and for the terminal server
 * that tracker.models.ServerManager uploads the phone-as-tracker's data to. A small HTTP server on
 * 127.0.0.1 with a free port; every answer is computed from the in-memory Store and the request.
 * Billing answers unpaid (tariffs inactive, balance 0) and confirmation codes are readable only
 * through the Java calls below, never through a request or the data file.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.Store.Command;
import stub.server.Store.Contact;
import stub.server.Store.Message;
import stub.server.Store.Operator;
import stub.server.Store.Pending;
import stub.server.Store.Pos;
import stub.server.Store.Reading;
import stub.server.Store.Vehicle;

import static stub.server.Store.DAY;
import static stub.server.Store.arr;
import static stub.server.Store.iso;
import static stub.server.Store.obj;
import static stub.server.Store.str;

/**
 * Start with {@code String url = new StubServer().start();} and point the app at it with the system
 * property {@value #URL_PROPERTY} before the app's classes load; {@code stop()} ends it.
 */
public class StubServer {
    public static final String URL_PROPERTY = "ru.dalbeza.project1.server_url";
    private static final Pattern SID = Pattern.compile("(?:^|[;,\\s])sid=\"?([^\";,\\s]+)");
    private static final String[] ATTRS = {"Name", "DeviceId", "TrackerType", "Phone", "Password", "ApnName", "ApnUser",
            "ApnPassword", "Image", "VehicleKind", "FuelType", "FuelTankVolume", "FuelSpentStandart", "FuelSpentStandartMH",
            "FuelTankGasVolume", "FuelSpentStandartGas", "MaxAllowedSpeed", "Notes"};
    private static final Set<String> TRACKER_ATTRS = Set.of("DeviceId", "TrackerType", "Phone", "Password", "ApnName",
            "ApnUser", "ApnPassword");
    private static final Map<String, String> COMMAND_NAMES = Map.of("AskPosition", "Ask for the position",
            "Setup", "Set up the tracker", "Immobilize", "Lock the engine", "Deimmobilize", "Unlock the engine");

    /** The least change of a fuel sensor, in its units, that counts as a refuel or a drain. */
    private static final double FUEL_CHANGE = 10;

    private Store store = new Store();
    private final Map<String, Integer> sessions = new HashMap<>();
    /** While set, every request is answered 503, as by a server that is down for maintenance. */
    private volatile boolean offline;
    private HttpServer http;
    private ExecutorService pool;

    /** Serves on 127.0.0.1 with a free port; returns the base URL, e.g. "http://127.0.0.1:40123". */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool = Executors.newCachedThreadPool());
        http.start();
        return url();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The start command: {@code java stub.server.StubServer [data.json]} prints the base URL and serves. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        if (args.length > 0) server.load(new File(args[0]));
        System.out.println(server.start());
    }

    // ---- Java calls for tests (and the start command) --------------------------------------------

    /** Forgets everything stored and every session: the next test starts from an empty server. */
    public synchronized void reset() {
        store = new Store();
        sessions.clear();
        offline = false;
    }

    /** Forgets every session and keeps the store, as the server does when sessions time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public void load(File file) throws IOException, ParseException {
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            load(r);
        }
    }

    public synchronized void load(Reader reader) throws ParseException {
        store.load(reader);
    }

    /** A confirmed phone (may be null) lets the account sign in by SMS code too; returns its id. */
    public synchronized int addAccount(String login, String password, String name, String phone) {
        Operator o = store.addOperator(login, password, name);
        if (phone != null) store.addContact(o, "Phone", Store.phone(phone), true);
        return o.id;
    }

    /** A vehicle of the account; kind as the app knows it (Vehicle, Truck, Bus, Tracker, Smartphone…). */
    public synchronized int addVehicle(String ownerLogin, String name, String kind) {
        Vehicle v = store.addVehicle(operator(ownerLogin), name, kind);
        v.attrs.put("DeviceId", String.valueOf(100000000000000L + v.id));
        v.attrs.put("TrackerType", "GenericTracker");
        return v.id;
    }

    public synchronized void addPosition(int vehicleId, long timeMillis, double lat, double lng, int speed, int course) {
        store.addPosition(vehicle(vehicleId), Store.pos(timeMillis / 1000, lat, lng, speed, course, 0, 0, 8));
    }

    /** A sensor value; number is the sensor's name as the app reads it, e.g. "Ignition", "BatteryLevel". */
    public synchronized void addSensorValue(int vehicleId, String number, long timeMillis, double value) {
        store.addReading(vehicle(vehicleId), number, timeMillis / 1000, value);
    }

    /** Paid: the tariff is active for 30 days from now; unpaid: inactive. */
    public synchronized void setPaid(int vehicleId, boolean paid) {
        vehicle(vehicleId).paidUntil = paid ? System.currentTimeMillis() + 30 * DAY : 0;
    }

    /** The vehicle's tracker has this SIM number and takes its commands by SMS: the command list offers the SMS. */
    public synchronized void setSmsCommands(int vehicleId, String phone) {
        vehicle(vehicleId).attrs.put("Phone", phone);
        vehicle(vehicleId).smsCommands = true;
    }

    /** Puts a DVR with these cameras ("front,cabin") on the vehicle; the video server is the video SDK's stand-in. */
    public synchronized void addDvr(int vehicleId, String devId, String camNames) {
        vehicle(vehicleId).cms = obj("online", true, "srvUrl", "127.0.0.1", "apiKey", UUID.randomUUID().toString(),
                "devId", devId, "camNames", camNames);
    }

    /** A confirmed e-mail address of the account. */
    public synchronized void addEmail(String login, String email) {
        store.addContact(operator(login), "Email", key(email), true);
    }

    /** The account's e-mail addresses, confirmed or not. */
    public synchronized List<String> emails(String login) {
        List<String> list = new ArrayList<>();
        for (Contact c : operator(login).contacts) if (c.type.equals("Email")) list.add(c.value);
        return list;
    }

    public synchronized void setBalance(String login, float balance) {
        operator(login).balance = balance;
    }

    public synchronized float balance(String login) {
        return operator(login).balance;
    }

    /** The monthly price of the vehicle tariff without add-ons (default 300). */
    public synchronized void setTariffFee(float fee) {
        store.tariffFee = fee;
    }

    /** The last confirmation code the server "sent" by SMS or e-mail to this phone or address, or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        Pending p = store.pending.get(key(phoneOrEmail));
        return p == null ? null : p.code;
    }

    /** The SIM id of the account's phone-as-tracker (made on first use, with its Smartphone vehicle). */
    public synchronized String simId(String login) {
        return store.ensureSim(operator(login));
    }

    public synchronized void grantAccess(int vehicleId, String login, String... rights) {
        Set<String> set = vehicle(vehicleId).access.computeIfAbsent(operator(login).id, k -> new LinkedHashSet<>());
        set.add("VehicleAccess");
        set.addAll(List.of(rights));
    }

    /** A group of the account, editable by it, holding these vehicles; returns its id. */
    public synchronized int addGroup(String login, String name, int... vehicleIds) {
        int id = store.nextId++;
        JsonArray ids = new JsonArray();
        for (int v : vehicleIds) ids.add(v);
        operator(login).groups.add(obj("id", id, "name", name, "description", "", "objectIds", ids,
                "allowEditContent", true, "allowAddToGroup", true));
        return id;
    }

    /** The account's groups: name to the ids of their vehicles. */
    public synchronized Map<String, List<Integer>> groups(String login) {
        Map<String, List<Integer>> map = new LinkedHashMap<>();
        for (JsonObject g : operator(login).groups) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : g.getAsJsonArray("objectIds")) ids.add(e.getAsInt());
            map.put(g.get("name").getAsString(), ids);
        }
        return map;
    }

    public synchronized void addPoi(String login, String name, double lat, double lng) {
        operator(login).pois.add(obj("id", store.nextId++, "name", name, "description", "", "lat", lat, "lng", lng, "editable", false));
    }

    /** A circle geozone of the account, as the app saves one ("#RRGGBB" colour, radius in metres); returns its id. */
    public synchronized int addCircleGeozone(String login, String name, String color, double lat, double lng, int radius) {
        JsonObject point = obj("lat", String.valueOf(lat), "lng", String.valueOf(lng), "radius", radius);
        return upsert(operator(login).geozones, obj("name", name, "color", color, "type", "Circle",
                "points", arr(List.of(point)), "editable", true));
    }

    /** The account's geozones as the server keeps them (JSON objects). */
    public synchronized List<JsonObject> geozones(String login) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : operator(login).geozones) list.add(g.deepCopy());
        return list;
    }

    /** A message (notification) about the vehicle to its owner and everybody with access to it. */
    public synchronized void addMessage(int vehicleId, String subject, String body) {
        store.notify(vehicle(vehicleId), subject, body);
    }

    /** {type, status, result} of the last command sent to the vehicle, or null. */
    public synchronized String[] lastCommand(int vehicleId) {
        List<Command> list = vehicle(vehicleId).commands;
        Command c = list.isEmpty() ? null : list.get(list.size() - 1);
        return c == null ? null : new String[]{c.type, c.status, c.result};
    }

    /** A vehicle attribute as the server keeps it (Name, DeviceId, Phone, Password…). */
    public synchronized String attribute(int vehicleId, String name) {
        return vehicle(vehicleId).attr(name);
    }

    /** A notification rule (the app's rule JSON) of the vehicle's owner; returns its id. */
    public synchronized int addRule(int vehicleId, String ruleJson) {
        JsonObject rule = JsonParser.parseString(ruleJson).getAsJsonObject();
        rule.addProperty("objectIdType", "Vehicle");
        rule.addProperty("objectId", vehicleId);
        return upsert(store.operators.get(vehicle(vehicleId).ownerId).rules, rule);
    }

    /** The rules of the account as the server keeps them. */
    public synchronized List<JsonObject> rules(String login) {
        return new ArrayList<>(operator(login).rules);
    }

    /** A schedule (the app's schedule JSON) of the vehicle, posted as its owner's app posts it; returns its id. */
    public synchronized int addSchedule(int vehicleId, String scheduleJson) throws Exception {
        Map<String, String> p = Map.of("vehicleId", String.valueOf(vehicleId), "value", scheduleJson);
        return ((JsonObject) schedules(store.operators.get(vehicle(vehicleId).ownerId), "", p, true)).get("id").getAsInt();
    }

    /** The vehicle's schedules as the server keeps them. */
    public synchronized List<JsonObject> schedules(int vehicleId) {
        return new ArrayList<>(vehicle(vehicleId).schedules);
    }

    /** The rights the account has on the vehicle (none when it has no access). */
    public synchronized Set<String> rights(int vehicleId, String login) {
        return new LinkedHashSet<>(vehicle(vehicleId).access.getOrDefault(operator(login).id, Set.of()));
    }

    /** Whether the vehicle is still stored, and whether the account hides it. */
    public synchronized boolean hasVehicle(int vehicleId) {
        return store.vehicles.containsKey(vehicleId);
    }

    public synchronized boolean hides(String login, int vehicleId) {
        return operator(login).ignored.contains(vehicleId);
    }

    public synchronized List<Map<String, String>> supportLetters() {
        return new ArrayList<>(store.letters);
    }

    /** Down (every request answered 503) or back up. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** The id of the account's phone-as-tracker vehicle (0 before simId made it). */
    public synchronized int ownVehicleId(String login) {
        return operator(login).ownVehicleId;
    }

    /** {lat, lng} of each position the vehicle has, oldest first. */
    public synchronized List<double[]> positions(int vehicleId) {
        List<double[]> list = new ArrayList<>();
        for (Pos x : vehicle(vehicleId).positions) list.add(new double[]{x.lat, x.lng});
        return list;
    }

    /** The values of a sensor (by the name the server keeps it under), oldest first. */
    public synchronized List<Double> sensorValues(int vehicleId, String name) {
        List<Double> list = new ArrayList<>();
        for (Reading r : vehicle(vehicleId).sensors.getOrDefault(name, List.of())) list.add(r.v);
        return list;
    }

    /** {appId, push registration id} the account's app last told the server, either may be null. */
    public synchronized String[] pushRegistration(String login) {
        Operator o = operator(login);
        return new String[]{o.appId, o.pushId};
    }

    /** Message id -> status ("New", "Received", "Read") of the account's messages. */
    public synchronized Map<Integer, String> messageStatuses(String login) {
        Map<Integer, String> map = new TreeMap<>();
        int id = operator(login).id;
        for (Message m : store.messages) if (m.operatorId == id) map.put(m.id, m.status);
        return map;
    }

    private Operator operator(String login) {
        Operator o = store.byLogin(login);
        if (o == null) throw new IllegalArgumentException("No account " + login);
        return o;
    }

    private Vehicle vehicle(int id) {
        Vehicle v = store.vehicles.get(id);
        if (v == null) throw new IllegalArgumentException("No vehicle " + id);
        return v;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) p.putAll(form(text));
            if (offline) throw new Fail(503, "Service Unavailable");
            synchronized (this) {
                body = String.valueOf(route(ex, ex.getRequestURI().getPath(), p, text));
            }
        } catch (Fail f) {
            code = f.code;
            body = String.valueOf(f.getMessage());
        } catch (RuntimeException | ParseException e) {
            code = 400;
            body = String.valueOf(e);
        }
        if (Boolean.getBoolean("stub.server.log")) System.out.println("STUB " + ex.getRequestURI() + " " + code + " " + body.substring(0, Math.min(300, body.length())));
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty() || i == 0) continue;
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String sid(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            Matcher m = SID.matcher(cookie);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    private Object route(HttpExchange ex, String path, Map<String, String> p, String body) throws Fail, ParseException {
        String a = p.getOrDefault("a", "").trim();
        boolean post = "POST".equals(ex.getRequestMethod());
        Integer id = sessions.get(sid(ex));
        Operator op = id == null ? null : store.operators.get(id);
        if (path.startsWith("/tracker/")) return tracker(path, p, body);
        if (path.equals("/register.aspx")) return register(a, p, op);
        if (path.equals("/login.aspx") && (a.equals("sign_in") || a.equals("question-support"))) return login(ex, a, p);
        if (path.equals("/logout.aspx")) {
            sessions.remove(sid(ex));
            return "[true]";
        }
        if (op == null) throw new Fail(401, "Not signed in");
        switch (path) {
            case "/login.aspx":
                if (a.equals("getmyinfo"))
                    return obj("login", op.login, "userName", op.name, "contactEmail", op.contact("Email"), "contactPhone", op.contact("Phone"));
                if (!a.equals("UpdateClientRegistration")) break;
                if (p.containsKey("appId")) op.appId = p.get("appId");
                if (p.containsKey("gcmRegistrationId")) op.pushId = p.get("gcmRegistrationId");
                return "[true]";
            case "/services/settings.aspx":
                return settings(op, a, p);
            case "/admin/admin.aspx":
                return admin(op, a, p);
            case "/vehicles/":
                return vehicles(op, a, p);
            case "/vehicles/attributes.aspx":
                return attributes(op, a, p, post);
            case "/vehicles/schedule.aspx":
                return schedules(op, a, p, post);
            case "/objects.aspx":
                return objects(op, a, p);
            case "/group.aspx":
                return groups(op, a, p);
            case "/services/command.aspx":
                return commands(op, a, p);
            case "/geozone.aspx":
                if (a.equals("remove")) return "[" + op.geozones.removeIf(g -> g.get("id").getAsInt() == num(p.get("id"))) + "]";
                if (!post) {
                    JsonObject zones = new JsonObject();
                    for (JsonObject g : op.geozones) zones.add(g.get("id").getAsString(), g);
                    return obj("geoZones", zones);
                }
                JsonObject zone = JsonParser.parseString(p.get("zone")).getAsJsonObject();
                // A geozone is known to the user by its name: a nameless one is not stored.
                if (str(zone, "name", "").trim().isEmpty()) return obj("result", "NameIsEmpty");
                zone.addProperty("editable", true);
                return obj("result", "Success", "id", upsert(op.geozones, zone));
            case "/map.aspx":
                if (a.equals("get-poi-list")) return arr(op.pois);
                break;
            case "/rules.aspx":
                return rules(op, a, p);
            case "/address.aspx":
                return arr(List.of(Store.address(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")))));
            case "/services/share.aspx":
                if (!a.equals("create-link")) break;
                Vehicle v = vehicle(op, p.get("vehicleId"), "ShareLinkAccess");
                String token = UUID.randomUUID().toString().replace("-", "");
                store.shareLinks.add(obj("token", token, "vehicleId", v.id, "from", p.get("linkStartDate"), "to", p.get("linkEndDate"),
                        "name", p.get("name")));
                return obj("result", "Success", "object", url() + "/share/" + token);
            case "/services/messages.aspx":
                return messages(op, a, p);
            case "/billing.aspx":
                return billing(op, a, p);
        }
        throw new Fail(404, "Unknown " + path + " a=" + a);
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static String key(String contact) {
        return contact != null && contact.contains("@") ? contact.trim().toLowerCase() : Store.phone(contact);
    }

    /** The vehicle, when the operator has the right on it (VehicleAccess for a null right); 403 otherwise. */
    private Vehicle vehicle(Operator op, String id, String right) throws Fail {
        Vehicle v = id == null ? null : store.vehicles.get(num(id));
        if (v == null || !store.rights(op, v).contains(right != null ? right : "VehicleAccess"))
            throw new Fail(403, "No access to vehicle " + id);
        return v;
    }

    /** Stores the object under its id, or under a new one when it has none; returns the id. */
    private int upsert(List<JsonObject> list, JsonObject o) {
        int id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsInt() : 0;
        if (id <= 0) o.addProperty("id", id = store.nextId++);
        final int key = id;
        list.removeIf(x -> x.get("id").getAsInt() == key);
        list.add(o);
        return id;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
        return into;
    }

    private static JsonObject ok() {
        return obj("result", "Success", "resultText", "");
    }

    private static JsonObject wrap(Object object) {
        return obj("result", "Success", "resultText", "", "object", object);
    }

    // ---- sign-in, registration, account -------------------------------------------------------

    private Object login(HttpExchange ex, String a, Map<String, String> p) {
        if (a.equals("question-support")) {
            store.letters.add(new LinkedHashMap<>(p));
            return "[true]";
        }
        Operator o;
        if (p.containsKey("sim_id")) {
            o = store.bySim(p.get("sim_id"));
            if (o == null) return obj("result", "UserNotFound");
        } else {
            o = store.byLogin(p.get("login"));
            if (o == null || o.password == null || !o.password.equals(p.get("password"))) return obj("result", "WrongPassword");
        }
        if (p.containsKey("appId")) o.appId = p.get("appId");
        if (p.containsKey("gcmRegistrationId")) o.pushId = p.get("gcmRegistrationId");
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, o.id);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        return obj("result", "Success", "operatorId", o.id, "vehicleId", o.ownVehicleId, "simId", o.simId, "rights", new JsonArray());
    }

    private Pending sendCode(String key) {
        Pending p = new Pending();
        p.code = String.format("%04d", store.random.nextInt(10000));
        p.until = System.currentTimeMillis() + 5 * 60000;
        store.pending.put(key, p);
        return p;
    }

    private Object register(String a, Map<String, String> p, Operator op) throws Fail {
        String value = key(p.get("value"));
        long now = System.currentTimeMillis();
        Pending pd = store.pending.get(value);
        if (a.equals("send-confirmation-code")) {
            if (value.length() < (value.contains("@") ? 5 : 10)) return obj("code", "Failed");
            Operator owner = store.byContact(value);
            if (op != null && owner == op) return obj("code", "ConfirmedContactAlreadyExists");
            if (op != null && owner != null) return obj("code", "BelongsToAnotherOperator");
            for (Vehicle v : store.vehicles.values())
                if (value.equals(Store.phone(v.attr("Phone"))) && !"Smartphone".equals(v.attr("VehicleKind")))
                    return obj("code", "BelongsToAnotherVehicle");
            if (pd != null && pd.blockedUntil > now) return obj("code", "Failed", "endDate", iso(pd.blockedUntil));
            pd = sendCode(value);
            return obj("code", "Success", "endDate", iso(pd.until), "remainingAttemptCount", pd.attempts);
        }
        if (!a.equals("verify-contact")) throw new Fail(404, "Unknown register action " + a);
        if (pd == null || pd.until < now || pd.blockedUntil > now) return obj("code", "Failed", "remainingAttemptCount", 0);
        if (!pd.code.equals(p.get("code"))) {
            if (--pd.attempts > 0) return obj("code", "InvalidConfirmationCode", "remainingAttemptCount", pd.attempts);
            pd.blockedUntil = now + 10 * 60000;
            return obj("code", "AttemptsQuantityIsExhausted", "remainingAttemptCount", 0);
        }
        store.pending.remove(value);
        Operator o = op != null ? op : store.byContact(value);
        if (o == null) o = store.addOperator(value, null, value);
        store.addContact(o, value.contains("@") ? "Email" : "Phone", value, true);
        return obj("code", "Success", "simId", store.ensureSim(o), "remainingAttemptCount", pd.attempts);
    }

    private Contact contact(Operator op, String id) throws Fail {
        for (Contact c : op.contacts) if (c.id == Long.parseLong(id.trim())) return c;
        throw new Fail(403, "No contact " + id);
    }

    private Object settings(Operator op, String a, Map<String, String> p) throws Fail {
        switch (a) {
            case "GetContacts": {
                List<Contact> list = new ArrayList<>();
                for (Contact c : op.contacts) if (c.type.equals(p.get("contactType"))) list.add(c);
                return arr(list);
            }
            case "set-user-name":
                op.name = p.get("name");
                return ok();
            case "set-password":
                op.password = p.get("value");
                return ok();
            case "change-password":
                if (!Objects.equals(op.password, p.get("oldPassword")))
                    return obj("result", "WrongPassword", "resultText", "The old password is wrong");
                op.password = p.get("newPassword");
                return ok();
            case "add": {
                String value = p.getOrDefault("value", "").trim();
                if (!value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("result", "InvalidFormat");
                return obj("result", "Success", "value", store.addContact(op, "Email", value, false));
            }
            case "send-confirmation-code-to-Email": {
                Contact c = contact(op, p.get("id"));
                sendCode(key(c.value));
                c.isConfirmationCodeSent = true;
                return "[\"Success\"]";
            }
            case "verify-Email-confirmation": {
                Contact c = contact(op, p.get("id"));
                Pending pd = store.pending.get(key(c.value));
                boolean ok = pd != null && pd.until > System.currentTimeMillis() && pd.code.equals(p.get("value"));
                if (ok) {
                    store.pending.remove(key(c.value));
                    c.isConfirmed = true;
                    c.isConfirmationCodeSent = false;
                }
                return "[" + ok + "]";
            }
            case "delete-Email":
                op.contacts.remove(contact(op, p.get("id")));
                return "[\"Success\"]";
        }
        throw new Fail(404, "Unknown settings action " + a);
    }

    // ---- friends and access --------------------------------------------------------------------

    private static JsonObject operatorJson(Operator o) {
        JsonArray emails = new JsonArray(), phones = new JsonArray();
        for (Contact c : o.contacts)
            if (c.isConfirmed) (c.type.equals("Email") ? emails : phones).add(obj("type", c.type, "value", c.value));
        return obj("id", o.id, "name", o.name, "login", o.login, "emails", emails, "phones", phones);
    }

    private Object admin(Operator op, String a, Map<String, String> p) throws Fail {
        switch (a) {
            case "get-operator-details": {
                List<Contact> emails = new ArrayList<>(), phones = new ArrayList<>();
                for (Contact c : op.contacts) (c.type.equals("Email") ? emails : phones).add(c);
                return obj("id", op.id, "name", op.name, "login", op.login, "hasMaskedPhone", false, "mandatoryEmail", false,
                        "mandatoryPhone", false, "emails", arr(emails), "phones", arr(phones));
            }
            case "delete-operator-totally":
                store.deleteOperator(op);
                sessions.values().removeIf(id -> id == op.id);
                return "[true]";
            case "getOperatorsList": {
                Set<Integer> ids = new LinkedHashSet<>(op.friends);
                for (Vehicle v : store.vehicles.values()) {
                    if (v.ownerId == op.id) ids.addAll(v.access.keySet());
                    else if (store.rights(op, v).contains("VehicleAccess")) ids.add(v.ownerId);
                }
                JsonArray list = new JsonArray();
                for (int id : ids) if (id != op.id && store.operators.containsKey(id)) list.add(operatorJson(store.operators.get(id)));
                return list;
            }
            case "get-accesses-to-vehicle": {
                Vehicle v = vehicle(op, p.get("vehicleId"), "SecurityAdministration");
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, Set<String>> e : v.access.entrySet()) {
                    Operator o = store.operators.get(e.getKey());
                    if (o == null || e.getValue().isEmpty()) continue;
                    JsonArray rights = new JsonArray();
                    for (String r : e.getValue())
                        rights.add(obj("right_id", List.of(Store.RIGHTS).indexOf(r) + 1, "right", r, "allow", true));
                    JsonObject j = operatorJson(o);
                    j.add("vehicles", arr(List.of(obj("isMLP", false, "id", v.id, "rights", rights))));
                    list.add(j);
                }
                return list;
            }
            case "get-operator-accesses-on-vehicles": {
                Operator o = store.operators.get(num(p.get("operatorId")));
                if (o == null) throw new Fail(403, "No operator " + p.get("operatorId"));
                JsonArray list = new JsonArray();
                for (Vehicle v : store.vehicles.values()) {
                    if (!store.rights(op, v).contains("SecurityAdministration") || v.ownerId == o.id) continue;
                    JsonArray rights = new JsonArray();
                    for (int i = 0; i < Store.RIGHTS.length; i++)
                        rights.add(obj("id", i + 1, "code", i + 1, "right", Store.RIGHTS[i],
                                "allow", store.rights(o, v).contains(Store.RIGHTS[i])));
                    list.add(obj("id", v.id, "gNum", v.attr("Name"), "rights", rights));
                }
                return obj("vehicles", list);
            }
            case "get-accessible-rights-on-vehicle-v2": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < Store.RIGHTS.length; i++) list.add(obj("id", i + 1, "code", Store.RIGHTS[i], "name", Store.RIGHTS[i]));
                return list;
            }
            case "set-access-to-vehicle":
            case "delete-access-to-vehicle":
            case "set-login-access-to-vehicle":
            case "delete-login-access-to-vehicle": {
                Vehicle v = vehicle(op, p.get("vehicleId"), "SecurityAdministration");
                Operator o = a.contains("login") ? store.byLogin(p.get("login")) : store.operators.get(num(p.get("operatorId")));
                if (o == null || o.id == v.ownerId) throw new Fail(403, "Cannot change the access of this operator");
                String right = p.getOrDefault("right", "VehicleAccess");
                Set<String> rights = v.access.computeIfAbsent(o.id, k -> new LinkedHashSet<>());
                if (a.startsWith("set") && !"false".equalsIgnoreCase(p.get("allowed"))) rights.add(right);
                else rights.remove(right);
                if (!rights.contains("VehicleAccess")) v.access.remove(o.id);
                return "[true]";
            }
            case "propose-friendship":
                return "[\"" + invite(op, p, null) + "\"]";
            case "set-msisdn-access-to-vehicle":
                return "[\"" + invite(op, p, vehicle(op, p.get("vehicleId"), "SecurityAdministration")) + "\"]";
            case "ignore-vehicle": {
                Vehicle v = vehicle(op, p.get("vehicleId"), null);
                if ("true".equalsIgnoreCase(p.get("ignored"))) op.ignored.add(v.id);
                else op.ignored.remove(v.id);
                return "[true]";
            }
        }
        throw new Fail(404, "Unknown admin action " + a);
    }

    /** Friendship (v null) or access to v for the owner of a phone number; unknown numbers are invited. */
    private String invite(Operator op, Map<String, String> p, Vehicle v) {
        String msisdn = Store.phone(p.get("msisdn"));
        if (msisdn.length() < 10 || msisdn.length() > 15) return "InvalidMsisdn";
        if (msisdn.equals(Store.phone(op.contact("Phone")))) return "UnableToInviteSelf";
        Operator o = store.byContact(msisdn);
        if (o == null) {
            List<int[]> list = store.invitations.computeIfAbsent(msisdn, k -> new ArrayList<>());
            for (int[] inv : list) if (inv[0] == op.id && inv[1] == (v == null ? 0 : v.id)) return "InvitationWasSentEarlier";
            list.add(new int[]{op.id, v == null ? 0 : v.id});
            // not a user yet: the request waits for the app on the friend's phone
            return v == null ? "InvitationRegisteredAndWaitingForAppOnFriendDevice" : "AccessGrantedAndWaitingForAppOnFriendDevice";
        }
        if (v == null && op.friends.contains(o.id)) return "InvitationWasSentEarlier";
        if (v != null && store.rights(o, v).contains("VehicleAccess")) return "AlreadyHasAccess";
        op.friends.add(o.id);
        o.friends.add(op.id);
        if (v == null) {
            store.message(o.id, 0, "Friendship", op.name + " added you as a friend");
            return "InvitationSent";
        }
        v.access.computeIfAbsent(o.id, k -> new LinkedHashSet<>()).add("VehicleAccess");
        store.message(o.id, v.id, "Access", op.name + " gave you access to " + v.attr("Name"));
        return "AccessGranted";
    }

    // ---- vehicles ------------------------------------------------------------------------------

    private Object vehicles(Operator op, String a, Map<String, String> p) throws Fail {
        switch (a) {
            case "": {
                Set<Integer> ids = new LinkedHashSet<>();
                if (p.containsKey("vehicleIds"))
                    for (JsonElement e : JsonParser.parseString(p.get("vehicleIds")).getAsJsonArray()) ids.add(e.getAsInt());
                boolean ignored = "true".equals(p.get("includeIgnored")) || !ids.isEmpty();
                JsonArray list = new JsonArray();
                for (Vehicle v : store.visible(op))
                    if ((ids.isEmpty() || ids.contains(v.id)) && (ignored || !op.ignored.contains(v.id)))
                        list.add(vehicleJson(op, v, "true".equals(p.get("includeAddresses"))));
                return list;
            }
            case "delete": {
                Vehicle v = vehicle(op, p.get("id"), "EditVehicles");
                if (v.ownerId != op.id) throw new Fail(403, "Only the owner deletes a vehicle");
                store.vehicles.remove(v.id);
                return "[true]";
            }
            case "get-last-rough-daily-runs": {
                Vehicle v = vehicle(op, p.get("vehicleId"), "PathAccess");
                long since = System.currentTimeMillis() - Long.parseLong(p.getOrDefault("depthHistoryInDays", "364")) * DAY;
                SimpleDateFormat day = Store.format("yyyy-MM-dd'T'00:00:00", false);
                Map<String, Double> runs = new TreeMap<>(Comparator.reverseOrder());
                Pos prev = null;
                for (Pos x : v.positions) {
                    if (x.t * 1000 >= since) runs.merge(day.format(x.t * 1000), prev == null ? 0 : Store.dist(prev, x), Double::sum);
                    prev = x;
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Double> e : runs.entrySet())
                    list.add(obj("date", e.getKey(), "run", Math.round(e.getValue()), "isRefuels", false, "isPayments", false,
                            "isDrains", false));
                return wrap(list);
            }
        }
        throw new Fail(404, "Unknown vehicles action " + a);
    }

    private JsonObject vehicleJson(Operator op, Vehicle v, boolean addresses) {
        Operator owner = store.operators.get(v.ownerId);
        Set<String> rights = new LinkedHashSet<>(store.rights(op, v));
        if (op.ignored.contains(v.id)) rights.add("Ignore");
        String ownerPhone = owner == null ? null : owner.contact("Phone");
        JsonObject j = obj("id", v.id, "name", v.attr("Name"), "brand", v.attr("Brand"), "regNum", v.attr("RegNum"),
                "requiresSetup", v.requiresSetup, "isFriendVehicle", v.ownerId != op.id, "isOwnVehicle", v.id == op.ownVehicleId,
                "phone", v.attrs.get("Phone"), "onlineStatus", onlineStatus(v), "controllerType", v.attr("TrackerType"),
                "currentTariff", obj("result", "Success", "resultText", "", "object", tariff(v)),
                "ownerId", v.ownerId, "ctrlNum", v.attrs.get("DeviceId"), "ownerName", owner == null ? null : owner.name,
                "capabilities", capabilities(op, v), "commands", arr(commandsJson(v)),
                "owner", obj("id", v.ownerId, "name", owner == null ? null : owner.name,
                        "phones", ownerPhone == null ? null : arr(List.of(obj("value", ownerPhone)))),
                "vehicleKind", v.attr("VehicleKind"), "removable", v.ownerId == op.id, "thumbnail", v.attrs.get("Image"),
                "sensors", sensorsJson(v, 0, Long.MAX_VALUE, true), "rights", arr(rights), "departmentId", 0,
                "maxAllowedSpeed", v.attr("MaxAllowedSpeed").matches("\\d+") ? Integer.valueOf(v.attr("MaxAllowedSpeed")) : null);
        if (v.cms != null) j.add("cMSv6", v.cms);
        Pos last = v.last();
        if (last == null) return j;
        return merge(j, obj("date", iso(lastData(v) * 1000), "posDate", iso(last.t * 1000), "lat", last.lat, "lng", last.lng,
                "speed", last.speed, "course", last.course, "radius", last.radius,
                "address", addresses ? Store.address(last.lat, last.lng) : null));
    }

    private static long lastData(Vehicle v) {
        long t = v.last() == null ? 0 : v.last().t;
        for (List<Reading> list : v.sensors.values()) t = Math.max(t, list.get(list.size() - 1).t);
        return t;
    }

    private static String onlineStatus(Vehicle v) {
        long now = System.currentTimeMillis() / 1000;
        if (v.last() == null) return "Never";
        if (now - lastData(v) > 600) return "Offline";
        return now - v.last().t > 600 ? "PositionIsOutOfDate" : "Online";
    }

    private JsonObject capabilities(Operator op, Vehicle v) {
        boolean asking = false;
        for (Command c : v.commands) asking |= c.type.equals("AskPosition") && c.status.equals("Processing");
        String reason = !v.paid() ? "NoServiceOnVehicle" : asking ? "CommandInProcess"
                : !store.rights(op, v).contains("CommandAccess") ? "Forbidden" : null;
        return obj("AllowAskPosition", obj("allowed", reason == null, "disallowingReason", reason),
                "ScheduledTracking", obj("allowed", "Smartphone".equals(v.attr("VehicleKind"))));
    }

    /** Sensors with their last value (last) or with all values of the period, keyed by name. */
    private static JsonElement sensorsJson(Vehicle v, long from, long to, boolean last) {
        JsonArray array = new JsonArray();
        JsonObject byName = new JsonObject();
        int sensorId = 0;
        for (Map.Entry<String, List<Reading>> e : v.sensors.entrySet()) {
            sensorId++;
            boolean digital = true;
            for (Reading r : e.getValue()) digital &= r.v == 0 || r.v == 1;
            JsonArray records = new JsonArray();
            for (Reading r : e.getValue())
                if (r.t >= from && r.t <= to && (!last || r == e.getValue().get(e.getValue().size() - 1)))
                    records.add(obj("logTime", r.t, "date", iso(r.t * 1000), "value", r.v,
                            "displayedValue", digital ? (r.v == 1 ? "On" : "Off")
                                    : r.v == Math.rint(r.v) ? String.valueOf((long) r.v) : String.valueOf(r.v)));
            JsonObject s = obj("sensorId", sensorId, "name", e.getKey(), "number", e.getKey(), "type", digital ? "Digital" : "Analog",
                    "unit", "", "valueNames", digital ? arr(List.of("Off", "On")) : new JsonArray());
            s.add("logRecords", records);
            if (last) array.add(s);
            else if (records.size() > 0) {
                s.add("sensorStatistics", new JsonArray());
                byName.add(e.getKey(), s);
            }
        }
        return last ? array : byName;
    }

    private Object attributes(Operator op, String a, Map<String, String> p, boolean post) throws Fail {
        Vehicle v = vehicle(op, p.get("vehicleId"), null);
        Set<String> rights = store.rights(op, v);
        switch (a) {
            case "":
                if (post) return "[\"" + setAttribute(v, rights, p.get("name"), p.get("value")) + "\"]";
                JsonArray list = new JsonArray();
                for (String n : ATTRS)
                    list.add(obj("vehicleId", v.id, "name", n, "value", v.attr(n),
                            "editable", rights.contains(TRACKER_ATTRS.contains(n) ? "EditingTrackerAttributes" : "EditVehicles"),
                            "type", "String", "userFriendlyName", n, "userFriendlyValue", n.equals("Image") ? "" : v.attr(n)));
                return list;
            case "get-values": {
                List<String> values = new ArrayList<>();
                switch (p.getOrDefault("attributeName", "")) {
                    case "TrackerType":
                        for (JsonElement t : trackerTypes()) values.add(t.getAsJsonObject().get("name").getAsString());
                        break;
                    case "VehicleKind":
                        values.addAll(List.of("Vehicle", "Truck", "Bus", "Tracker", "Smartphone", "MobilePhone", "WebCamera"));
                        break;
                }
                JsonArray list2 = new JsonArray();
                for (String value : values) list2.add(obj("id", value, "name", value));
                return list2;
            }
            case "set-values": {
                JsonObject result = new JsonObject();
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.get("values")).getAsJsonObject().entrySet())
                    result.addProperty(e.getKey(),
                            setAttribute(v, rights, e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString()));
                return result;
            }
        }
        throw new Fail(404, "Unknown attributes action " + a);
    }

    private String setAttribute(Vehicle v, Set<String> rights, String name, String value) {
        if (!rights.contains(TRACKER_ATTRS.contains(name) ? "EditingTrackerAttributes" : "EditVehicles")) return "InsufficientRights";
        if (name.equals("DeviceId")) {
            if (!value.matches("[0-9A-Za-z]{4,20}")) return "WrongDeviceID";
            for (Vehicle o : store.vehicles.values()) if (o != v && value.equals(o.attrs.get("DeviceId"))) return "DeviceIDAlreadyExists";
            v.requiresSetup = false;
        }
        v.attrs.put(name, value);
        return "Success";
    }

    private Object schedules(Operator op, String a, Map<String, String> p, boolean post) throws Fail {
        if (a.equals("delete")) {
            boolean removed = false;
            for (Vehicle v : store.visible(op)) removed |= v.schedules.removeIf(s -> s.get("id").getAsInt() == num(p.get("id")));
            return "[" + removed + "]";
        }
        Vehicle v = vehicle(op, p.get("vehicleId"), null);
        if (!post) return arr(v.schedules);
        JsonObject s = JsonParser.parseString(p.get("value")).getAsJsonObject();
        s.addProperty("editable", true);
        s.add("owner", obj("operatorId", op.id, "contact", obj("type", "Phone", "value", op.contact("Phone"))));
        upsert(v.schedules, s);
        return s;
    }

    private JsonArray trackerTypes() {
        return arr(List.of(obj("id", 1, "name", "GenericTracker", "userFriendlyName", "GPS tracker", "imageBase64", "",
                        "supportsPassword", true, "deviceIdIsRequiredForSetup", true, "deviceIdIsImei", true),
                obj("id", 2, "name", "Smartphone", "userFriendlyName", "Smartphone", "imageBase64", "",
                        "supportsPassword", false, "deviceIdIsRequiredForSetup", false, "deviceIdIsImei", false)));
    }

    private Object objects(Operator op, String a, Map<String, String> p) throws Fail, ParseException {
        switch (a) {
            case "getTrackerTypes":
                return trackerTypes();
            case "getTrackerTypesAllowedToAssign":
                vehicle(op, p.get("vehicleId"), "EditingTrackerAttributes");
                return trackerTypes();
            case "addEmptyTracker":
            case "addTrackerByPhoneNumber": {
                String phone = a.equals("addEmptyTracker") ? null : Store.phone(p.get("phoneNumber"));
                if (phone != null && (phone.length() < 10 || phone.length() > 15)) return obj("code", "InvalidNumber");
                for (Vehicle o : store.vehicles.values())
                    if (phone != null && phone.equals(Store.phone(o.attr("Phone")))) return obj("code", "PhoneAlreadyExists");
                Vehicle v = store.addVehicle(op, "Tracker " + (phone != null ? phone : String.valueOf(store.nextId)), "Tracker");
                v.requiresSetup = true;
                v.attrs.put("TrackerType", "GenericTracker");
                if (phone != null) v.attrs.put("Phone", phone);
                return obj("code", "Success", "vehicleId", v.id);
            }
            case "get-history":
                return history(op, p);
        }
        throw new Fail(404, "Unknown objects action " + a);
    }

    /** The history of the period: positions, motion/stop groups, gaps, sensors, messages and totals. */
    private Object history(Operator op, Map<String, String> p) throws Fail, ParseException {
        Vehicle v = vehicle(op, p.get("id"), "PathAccess");
        SimpleDateFormat f = Store.format("dd.MM.yyyy HH:mm", false);
        long from = f.parse(p.get("dateFrom")).getTime() / 1000, to = f.parse(p.get("dateTo")).getTime() / 1000 + 59;
        long gap = 60L * Integer.parseInt(p.getOrDefault("interval", "5"));
        List<Pos> ps = new ArrayList<>();
        JsonArray positions = new JsonArray(), groups = new JsonArray(), gaps = new JsonArray(), addresses = new JsonArray();
        JsonObject addressTimes = new JsonObject();
        double odometer = 0, odoFrom = -1, odoTo = 0;
        Pos prev = null;
        for (Pos x : v.positions) {
            if (prev != null) odometer += Store.dist(prev, x);
            prev = x;
            if (x.t < from || x.t > to) continue;
            if (odoFrom < 0) odoFrom = odometer;
            odoTo = odometer;
            ps.add(x);
            positions.add(obj("logTime", x.t, "lat", x.lat, "lng", x.lng, "speed", x.speed, "course", x.course, "altitude", x.alt,
                    "raduis", x.radius, "satellites", x.sats, "odometer", Math.round(odometer * 100), "type", "GPS", "isMLP", false,
                    "address", Store.address(x.lat, x.lng)));
        }
        long moveTime = 0, stopTime = 0;
        int maxSpeed = 0;
        for (int s = 0, i = 1; s < ps.size(); i++) {
            if (i < ps.size() && ps.get(i - 1).t + gap < ps.get(i).t)
                gaps.add(obj("logTime", ps.get(i - 1).t, "duration", ps.get(i).t - ps.get(i - 1).t));
            if (i < ps.size() && (ps.get(i).speed >= 3) == (ps.get(s).speed >= 3)) continue;
            Pos a = ps.get(s), b = ps.get(Math.min(i, ps.size() - 1));
            boolean moving = a.speed >= 3;
            long dur = b.t - a.t;
            if (moving) moveTime += dur;
            else stopTime += dur;
            for (int k = s; k < i; k++) maxSpeed = Math.max(maxSpeed, ps.get(k).speed);
            groups.add(obj("grType", moving ? "Motion" : dur >= 300 ? "Stand" : "Stop", "dur", dur, "logTimeFrom", a.t, "logTimeTo", b.t));
            addressTimes.addProperty(String.valueOf(a.t), addresses.size());
            addresses.add(Store.address(a.lat, a.lng));
            s = i;
        }
        if (!ps.isEmpty()) {
            Pos end = ps.get(ps.size() - 1);
            addressTimes.addProperty(String.valueOf(end.t), addresses.size());
            addresses.add(Store.address(end.lat, end.lng));
        }
        JsonArray messages = new JsonArray();
        for (Message m : store.messages)
            if (m.operatorId == op.id && m.vehicleId == v.id && m.time / 1000 >= from && m.time / 1000 <= to)
                messages.add(obj("body", m.body, "time", iso(m.time)));
        long run = Math.round(odoTo - Math.max(odoFrom, 0));
        // A fuel sensor's rise between two readings is a refuel, its fall a drain.
        JsonArray refuels = new JsonArray(), drains = new JsonArray();
        for (Map.Entry<String, List<Reading>> e : v.sensors.entrySet()) {
            if (!e.getKey().toLowerCase().contains("fuel")) continue;
            for (int i = 1; i < e.getValue().size(); i++) {
                Reading r0 = e.getValue().get(i - 1), r1 = e.getValue().get(i);
                if (r0.t < from || r1.t > to || Math.abs(r1.v - r0.v) < FUEL_CHANGE) continue;
                (r1.v > r0.v ? refuels : drains).add(obj("from", obj("logTime", r0.t, "value", r0.v),
                        "to", obj("logTime", r1.t, "value", r1.v)));
            }
        }
        JsonObject logs = obj("positions", positions, "sensors", sensorsJson(v, from, to, false), "interruptions", gaps,
                "positionsAbsence", new JsonArray(), "runs", new JsonArray(), "pictures", new JsonArray(), "refuels", refuels,
                "drains", drains, "logTimeFrom", from, "logTimeTo", to, "run", run, "filtered", false);
        return obj("resCode", "Success", "object", obj("groups", groups, "logs", logs, "messages", messages,
                "statistics", obj("run", run, "maxSpeed", maxSpeed, "moveTime", moveTime, "stopTime", stopTime,
                        "positionsAbsenceSeconds", 0, "percentageShown", 100),
                "addresses", addresses, "addressesTimes", addressTimes));
    }

    private Object groups(Operator op, String a, Map<String, String> p) {
        switch (a) {
            case "list": {
                JsonArray list = new JsonArray();
                for (JsonObject g : op.groups) {
                    JsonObject copy = g.deepCopy();
                    JsonArray ids = new JsonArray();
                    for (JsonElement e : g.getAsJsonArray("objectIds")) {
                        Vehicle v = store.vehicles.get(e.getAsInt());
                        if (v != null && store.rights(op, v).contains("VehicleAccess")
                                && ("true".equals(p.get("includeIgnored")) || !op.ignored.contains(v.id))) ids.add(v.id);
                    }
                    copy.add("objectIds", ids);
                    list.add(copy);
                }
                if ("true".equals(p.get("includeNotInGroups"))) {
                    // the vehicles the operator sees that none of his groups holds, as one fixed group
                    JsonArray ids = new JsonArray();
                    for (Vehicle v : store.vehicles.values()) {
                        boolean grouped = false;
                        for (JsonObject g : op.groups) grouped |= g.getAsJsonArray("objectIds").contains(new JsonPrimitive(v.id));
                        if (!grouped && store.rights(op, v).contains("VehicleAccess")
                                && ("true".equals(p.get("includeIgnored")) || !op.ignored.contains(v.id))) ids.add(v.id);
                    }
                    if (ids.size() > 0) list.add(obj("id", 0, "name", "Not in groups", "description", "", "objectIds", ids,
                            "allowEditContent", false, "allowAddToGroup", false));
                }
                return list;
            }
            case "create": {
                int id = store.nextId++;
                op.groups.add(obj("id", id, "name", p.get("name"), "description", "", "objectIds", new JsonArray(),
                        "allowEditContent", true, "allowAddToGroup", true));
                return "[" + id + "]";
            }
            case "remove":
                return "[" + op.groups.removeIf(g -> g.get("id").getAsInt() == num(p.get("id"))) + "]";
            case "update": {
                JsonObject g = JsonParser.parseString(p.get("group")).getAsJsonObject();
                boolean known = g.has("id") && op.groups.stream().anyMatch(x -> x.get("id").getAsInt() == g.get("id").getAsInt());
                if (!g.has("objectIds") || g.get("objectIds").isJsonNull()) g.add("objectIds", new JsonArray());
                if (known) upsert(op.groups, g);
                return "[" + known + "]";
            }
        }
        return "[false]";
    }

    // ---- commands ------------------------------------------------------------------------------

    private static List<String> commandTypes(Vehicle v) {
        List<String> types = new ArrayList<>(List.of("AskPosition"));
        if (!"Smartphone".equals(v.attr("VehicleKind"))) types.add("Setup");
        if (v.sensors.containsKey("Immobilized")) types.addAll(List.of("Immobilize", "Deimmobilize"));
        return types;
    }

    private static JsonObject commandJson(Command c) {
        return obj("id", c.id, "targetID", c.targetID, "type", c.type, "status", c.status, "result", c.result,
                "resultText", c.resultText, "createdDate", isoMs(c.created), "resultDate", isoMs(c.done != 0 ? c.done : c.created));
    }

    /** Command times keep their milliseconds: the app compares them with the moment it sent the command. */
    private static String isoMs(long ms) {
        return Store.format("yyyy-MM-dd'T'HH:mm:ss.SSS", true).format(new java.util.Date(ms));
    }

    private static List<JsonObject> commandsJson(Vehicle v) {
        List<JsonObject> list = new ArrayList<>();
        for (Command c : v.commands) list.add(commandJson(c));
        return list;
    }

    private Object commands(Operator op, String a, Map<String, String> p) throws Fail {
        switch (a) {
            case "": {
                JsonObject j = JsonParser.parseString(p.get("command")).getAsJsonObject();
                Vehicle v = vehicle(op, str(j, "targetID", null), "CommandAccess");
                if (!v.paid()) throw new Fail(403, "The tariff of the vehicle has no commands");
                if (!commandTypes(v).contains(str(j, "type", ""))) throw new Fail(400, "Unknown command " + str(j, "type", ""));
                Command c = new Command();
                c.id = store.nextId++;
                c.targetID = v.id;
                c.type = str(j, "type", "");
                c.created = System.currentTimeMillis();
                v.commands.add(c);
                return commandJson(c);
            }
            case "cancel":
                for (Vehicle v : store.visible(op))
                    for (Command c : v.commands)
                        if (c.id == num(p.get("id")) && c.status.equals("Processing")) {
                            c.status = "Completed";
                            c.result = c.resultText = "Cancelled";
                            c.done = System.currentTimeMillis();
                            return "[true]";
                        }
                return "[false]";
            case "types": {
                Vehicle v = vehicle(op, p.get("vehicleId"), null);
                JsonArray list = new JsonArray();
                for (String type : commandTypes(v)) {
                    Command last = null;
                    for (Command c : v.commands) if (c.type.equals(type)) last = c;
                    JsonObject t = obj("id", type, "name", COMMAND_NAMES.get(type), "description", COMMAND_NAMES.get(type),
                            "scenario", !"true".equals(p.get("includeScenario")) ? null : type.equals("Setup") ? scenario(v)
                                    : v.smsCommands ? obj("result", "Completed", "sms", arr(List.of(obj("text", type.toUpperCase() + "#", "waitAnswer", "OK")))) : null);
                    if (last != null) merge(t, obj("commandId", last.id, "status", last.status, "resultText", last.resultText,
                            "creationDate", isoMs(last.created), "statusDate", isoMs(last.done != 0 ? last.done : last.created)));
                    list.add(t);
                }
                return list;
            }
            case "scenario":
                return scenario(vehicle(op, p.get("vehicleId"), "ChangeDeviceConfigBySMS"));
        }
        throw new Fail(404, "Unknown command action " + a);
    }

    /** The SMS that points the tracker at this server. */
    private JsonObject scenario(Vehicle v) {
        String text = "SERVER," + http.getAddress().getHostString() + "," + http.getAddress().getPort() + "," + v.attr("DeviceId") + "#";
        return obj("result", "Completed", "sms", arr(List.of(obj("text", text, "waitAnswer", "OK"))));
    }

    // ---- geozones, rules, messages -------------------------------------------------------------

    private Object rules(Operator op, String a, Map<String, String> p) throws Fail {
        switch (a) {
            case "getRules": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject r : op.rules)
                    if (str(r, "objectIdType", "").equals(p.get("objectIdType")) && str(r, "objectId", "").equals(p.get("objectId")))
                        list.add(r);
                return arr(list);
            }
            case "sensors": {
                JsonArray list = new JsonArray();
                for (JsonElement s : sensorsJson(vehicle(op, p.get("objectId"), null), 0, 0, true).getAsJsonArray()) {
                    s.getAsJsonObject().remove("logRecords");
                    list.add(s);
                }
                return list;
            }
            case "remove":
                op.rules.removeIf(r -> r.get("id").getAsLong() == Long.parseLong(p.get("id")));
                return "[true]";
            case "": {
                JsonObject rule = JsonParser.parseString(p.get("rule")).getAsJsonObject();
                vehicle(op, str(rule, "objectId", null), null);
                for (JsonElement s : rule.has("subscriptions") ? rule.getAsJsonArray("subscriptions") : new JsonArray())
                    for (JsonElement phone : s.getAsJsonObject().has("phones") && s.getAsJsonObject().get("phones").isJsonArray()
                            ? s.getAsJsonObject().getAsJsonArray("phones") : new JsonArray())
                        if (Store.phone(phone.getAsString()).length() > 15)
                            return obj("result", "InvalidPhone", "errorMessage", "Invalid phone number " + phone.getAsString());
                // New e-mails and phones become the account's contacts; the rule keeps their ids.
                for (JsonElement s : rule.has("subscriptions") ? rule.getAsJsonArray("subscriptions") : new JsonArray())
                    for (String[] kind : new String[][]{{"emails", "emailIds", "Email"}, {"phones", "phoneIds", "Phone"}}) {
                        JsonObject sub = s.getAsJsonObject();
                        JsonArray ids = sub.has(kind[1]) && sub.get(kind[1]).isJsonArray() ? sub.getAsJsonArray(kind[1]) : new JsonArray();
                        JsonElement values = sub.remove(kind[0]);
                        if (values != null && values.isJsonArray())
                            for (JsonElement v : values.getAsJsonArray()) {
                                long id = store.addContact(op, kind[2], key(v.getAsString()), false).id;
                                if (!ids.contains(new JsonPrimitive(id))) ids.add(id);
                            }
                        sub.add(kind[1], ids);
                    }
                upsert(op.rules, rule);
                return obj("result", "Success", "item", rule);
            }
        }
        throw new Fail(404, "Unknown rules action " + a);
    }

    private Object messages(Operator op, String a, Map<String, String> p) throws Fail, ParseException {
        switch (a) {
            case "get-messages-web": {
                long from = Store.parseIso(p.get("from")), to = Store.parseIso(p.get("to")) + 999;
                int per = Integer.parseInt(p.getOrDefault("recordsPerPage", "100")), page = Integer.parseInt(p.getOrDefault("page", "1"));
                List<Message> list = new ArrayList<>();
                for (Message m : store.messages) if (m.operatorId == op.id && m.time >= from && m.time <= to) list.add(m);
                list.sort(Comparator.comparingLong((Message m) -> m.time).reversed());
                JsonArray items = new JsonArray();
                for (Message m : list.subList(Math.min(list.size(), (page - 1) * per), Math.min(list.size(), page * per)))
                    items.add(obj("id", m.id, "vehicleId", m.vehicleId, "subject", m.subject, "body", m.body, "time", iso(m.time),
                            "status", m.status));
                return obj("items", items, "totalCount", list.size());
            }
            case "update-messages-status": {
                JsonArray done = new JsonArray();
                for (JsonElement e : JsonParser.parseString(p.get("messageIds")).getAsJsonArray())
                    for (Message m : store.messages)
                        if (m.id == e.getAsInt() && m.operatorId == op.id) {
                            m.status = p.get("status");
                            done.add(m.id);
                        }
                return obj("items", done);
            }
            case "wrong-message-destination":
                return "[true]";
        }
        throw new Fail(404, "Unknown messages action " + a);
    }

    // ---- billing -------------------------------------------------------------------------------

    /** Archive depth of the vehicle tariff: 30 to 360 days by 30; every 30 days over 30 costs this a month. */
    private static final int ARCHIVE_MIN = 30, ARCHIVE_MAX = 360, ARCHIVE_STEP = 30;
    private static final float ARCHIVE_STEP_PRICE = 20;
    /** Extra users of the account service: 0 to 10, each costs this a month. */
    private static final int USERS_MAX = 10;
    private static final float USER_PRICE = 50;

    private static JsonObject price(float period, float total) {
        return obj("currency", obj("code", "RUB", "currencyId", 643, "name", "Rouble"), "period", "Month",
                "periodAmount", period, "periodDiscount", 0, "setupAmount", 0, "setupDiscount", 0,
                "totalAmount", total, "totalDiscount", 0);
    }

    private static JsonObject status(int id, String code) {
        return obj("id", id, "code", code, "name", code);
    }

    /** A product; its total price is its period price plus the prices of its addons. */
    private static JsonObject product(int id, String code, String name, String desc, String base, float period,
                                      JsonObject status, long until, List<JsonObject> addons) {
        float total = period;
        for (JsonObject a : addons) total += a.getAsJsonObject("price").get("totalAmount").getAsFloat();
        JsonObject baseType = obj("id", id, "code", base, "name", name, "desc", desc);
        return obj("id", id, "code", code, "name", name, "desc", desc, "expirationDate", until > 0 ? iso(until) : null,
                "noAddonQty", 0, "type", obj("id", id, "code", code, "name", name, "desc", desc, "active", true, "base", baseType),
                "status", status, "price", price(period, total), "addons", arr(addons));
    }

    private static JsonObject addon(int id, String code, String name, String type, int value, int min, int max, int step,
                                    boolean modifiable, String unit, float price) {
        return obj("id", id, "code", code, "name", name, "desc", name,
                "data", obj("valueInit", min, "valueType", type, "valueUnit", unit, "valueUser", value),
                "meta", obj("canBeModified", modifiable, "valueInit", min, "valueMax", max, "valueMin", min, "valueStep", step,
                        "valueType", type, "valueUnit", unit),
                "price", price(price, price));
    }

    private static int within(int value, int min, int max, int step) {
        return Math.max(min, Math.min(max, min + (value - min) / step * step));
    }

    /**
     * The vehicle tariff "Monitoring" with the archive depth asked for: its status is active (id 1) only while paid
     * (until a test's Java call or a payment from the balance); an unpaid vehicle keeps one day of archive and no
     * commands. The id -1 marks a product that is offered, not the vehicle's own.
     */
    private JsonObject monitoring(int id, long paidUntil, int archiveDays) {
        boolean paid = paidUntil > System.currentTimeMillis();
        int days = paid ? archiveDays : 1;
        return product(id, "Monitoring", "Monitoring", "Vehicle monitoring", "MonitoringObject", store.tariffFee,
                paid ? status(1, "Active") : status(2, "Inactive"), paid ? paidUntil : 0,
                List.of(addon(1, "ArchiveDataDepth", "Archive depth", "Integer", days, ARCHIVE_MIN, ARCHIVE_MAX, ARCHIVE_STEP, true,
                                "days", Math.max(0, days - ARCHIVE_MIN) / ARCHIVE_STEP * ARCHIVE_STEP_PRICE),
                        addon(2, "ControlCommandsIsAvailable", "Commands", "Boolean", paid ? 1 : 0, 0, 1, 1, false, "", 0)));
    }

    private JsonObject tariff(Vehicle v) {
        return monitoring(1, v.paidUntil, v.archiveDays);
    }

    /** The account's products on offer: trackers and their installation by the piece, and extra users monthly. */
    private List<JsonObject> accountProducts(Operator op) {
        int users = 0;
        for (JsonObject p : op.products) if (p.get("code").getAsString().equals("ExtraUsers")) users = addonValue(p, "UsersNumber");
        return List.of(product(-1, "Tracker", "GPS tracker", "A tracker with a SIM card", "oemkit", 2500, status(2, "Inactive"), 0, List.of()),
                product(-1, "Installation", "Tracker installation", "Installing a tracker in the vehicle", "installationofequipment",
                        1500, status(2, "Inactive"), 0, List.of()),
                product(-1, "ExtraUsers", "Extra users", "Users who see the account's vehicles", "AccountServices", 0,
                        status(users > 0 ? 1 : 2, users > 0 ? "Active" : "Inactive"), 0,
                        List.of(addon(3, "UsersNumber", "Users", "Integer", users, 0, USERS_MAX, 1, true, "users", users * USER_PRICE))));
    }

    private static int addonValue(JsonObject product, String code) {
        if (!product.has("addons") || !product.get("addons").isJsonArray()) return 0;
        for (JsonElement e : product.getAsJsonArray("addons")) {
            JsonObject a = e.getAsJsonObject();
            if (code.equals(str(a, "code", "")) && a.has("data") && a.get("data").isJsonObject())
                return a.getAsJsonObject("data").get("valueUser").getAsInt();
        }
        return 0;
    }

    /** The offered product the app sent (by its code), priced with the addon values it asks for. */
    private JsonObject priced(Operator op, String json) throws Fail {
        JsonObject asked = JsonParser.parseString(json).getAsJsonObject();
        String code = str(asked, "code", "");
        if (code.equals("Monitoring")) {
            int days = within(addonValue(asked, "ArchiveDataDepth"), ARCHIVE_MIN, ARCHIVE_MAX, ARCHIVE_STEP);
            return monitoring(asked.has("id") ? asked.get("id").getAsInt() : -1, System.currentTimeMillis() + 30 * DAY, days);
        }
        for (JsonObject p : accountProducts(op)) {
            if (!p.get("code").getAsString().equals(code)) continue;
            if (!code.equals("ExtraUsers")) return p;
            int users = within(addonValue(asked, "UsersNumber"), 0, USERS_MAX, 1);
            return product(-1, code, "Extra users", "Users who see the account's vehicles", "AccountServices", 0,
                    users > 0 ? status(1, "Active") : status(2, "Inactive"), users > 0 ? System.currentTimeMillis() + 30 * DAY : 0,
                    List.of(addon(3, "UsersNumber", "Users", "Integer", users, 0, USERS_MAX, 1, true, "users", users * USER_PRICE)));
        }
        throw new Fail(400, "Unknown product " + code);
    }

    private static float total(JsonObject product) {
        return product.getAsJsonObject("price").get("totalAmount").getAsFloat();
    }

    private Object billing(Operator op, String a, Map<String, String> p) throws Fail {
        long now = System.currentTimeMillis();
        JsonObject noMoney = obj("result", "NotEnoughMoney", "resultText", "Not enough money on the balance");
        switch (a) {
            case "get-account-balance-info": {
                float monthly = 0;
                for (Vehicle v : store.vehicles.values()) if (v.ownerId == op.id && v.paid()) monthly += total(tariff(v));
                for (JsonObject bought : op.products) if (bought.get("expirationDate") != null && !bought.get("expirationDate").isJsonNull()) monthly += total(bought);
                return wrap(obj("balance", op.balance, "monitoringObjectAmount", monthly, "discounts", new JsonArray()));
            }
            case "get-object-current-product":
                return wrap(tariff(vehicle(op, p.get("vehicleId"), null)));
            case "get-object-available-products":
                return wrap(arr(List.of(tariff(vehicle(op, p.get("vehicleId"), null)))));
            case "get-account-product-price":
                return wrap(priced(op, p.get("product")));
            case "set-object-current-product": {
                Vehicle v = vehicle(op, p.get("vehicleId"), "EditVehicles");
                JsonObject asked = priced(op, p.get("product"));
                if (op.balance < total(asked)) return noMoney;
                op.balance -= total(asked);
                v.paidUntil = Math.max(v.paidUntil, now) + 30 * DAY;
                v.archiveDays = addonValue(asked, "ArchiveDataDepth");
                return wrap(tariff(v));
            }
            case "set-account-product": {
                // One piece of a product sold by the piece is ordered per call; a monthly service gets the values asked.
                JsonObject asked = priced(op, p.get("product"));
                if (op.balance < total(asked)) return noMoney;
                op.balance -= total(asked);
                String code = asked.get("code").getAsString();
                if (asked.getAsJsonArray("addons").size() == 0) {
                    asked.add("status", status(3, "Ordered"));
                } else {
                    op.products.removeIf(x -> x.get("code").getAsString().equals(code));
                    if (total(asked) == 0) return wrap(asked);
                }
                op.products.add(asked);
                return wrap(asked);
            }
            case "get-new-payment-html":
                return wrap("<html><body><p>Top up the balance of " + op.name + " by " + p.get("amount")
                        + ". Payments are not taken by this server.</p></body></html>");
            case "get-account-available-products":
                return wrap(arr(accountProducts(op)));
            case "get-account-current-products":
                return wrap(arr(op.products));
            case "billing-services":
                return "[]";
        }
        throw new Fail(404, "Unknown billing action " + a);
    }

    // ---- the phone-as-tracker's terminal server ------------------------------------------------

    private Object tracker(String path, Map<String, String> p, String body) throws Fail, ParseException {
        Operator o = store.bySim(p.get("simId"));
        if (o == null) throw new Fail(404, "SIM not found by ID");
        Vehicle v = store.vehicles.get(o.ownVehicleId);
        if (v == null) throw new Fail(510, "Service is not provided for specified SIM");
        if (path.equals("/tracker/schedules")) {
            JsonArray list = new JsonArray();
            for (JsonObject s : v.schedules) {
                JsonObject copy = s.deepCopy();
                copy.remove("owner");
                list.add(copy);
            }
            return list;
        }
        if (!path.equals("/tracker/data")) throw new Fail(404, "Unknown " + path);
        JsonObject data = JsonParser.parseString(body).getAsJsonObject();
        for (JsonElement e : data.has("all_items") ? data.getAsJsonArray("all_items") : new JsonArray()) {
            JsonObject i = e.getAsJsonObject();
            long t = i.has("log_time") ? Store.parseIso(str(i, "log_time", "")) / 1000 : System.currentTimeMillis() / 1000;
            switch (str(i, "type", "")) {
                case "location":
                    store.addPosition(v, Store.pos(t, i.get("lat").getAsDouble(), i.get("lng").getAsDouble(), round(i, "speed"),
                            round(i, "course"), round(i, "altitude"), round(i, "accuracy"), round(i, "satellites")));
                    break;
                case "sensor":
                    int number = i.get("number").getAsInt();
                    store.addReading(v, Store.PHONE_INPUTS.getOrDefault(number, String.valueOf(number)), t, i.get("value").getAsDouble());
                    break;
            }
        }
        return "[true]";
    }

    private static int round(JsonObject o, String key) {
        return o.has(key) ? (int) Math.round(o.get(key).getAsDouble()) : 0;
    }
}
