/*
 * Stands in for the vehicle-tracking server that the app's ApiManager talks to (and that
 * tracker.models.ServerManager uploads to): the in-memory store of that stand-in and its optional
 * data file loader. Billing is never read from a request or from the data file: every vehicle is
 * unpaid and every balance 0 until a test's own Java call says otherwise.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Everything the stand-in server knows. Not thread-safe: StubServer's requests and Java calls
 * hold the server's monitor while they use it.
 */
class Store {
    static final Gson GSON = new Gson();
    static final String[] RIGHTS = {"VehicleAccess", "PathAccess", "EditVehicles", "ViewControllerPhone",
            "ViewControllerDeviceID", "Immobilization", "ChangeDeviceConfigBySMS", "EditGroup", "CommandAccess",
            "ShareLinkAccess", "SecurityAdministration", "ViewingTrackerAttributes", "EditingTrackerAttributes",
            "ManageSensors", "TrackerDataRelay", "EstimatedTimeArrival", "APIObjectAccess", "VideoLive", "VideoArchive"};
    /** Inputs of the phone-as-tracker (see UserLocationForeGroundService) by their sensor names. */
    static final Map<Integer, String> PHONE_INPUTS = Map.of(38, "Alarm", 51, "TrackingMode", 52, "TrackingInterval");
    static final long DAY = 24 * 3600 * 1000L;

    static class Contact {
        long id;
        String type, value, name, comment;
        boolean isConfirmed, isConfirmationCodeSent, isRemovable = true, isConfirmable = true;
    }

    static class Operator {
        int id, ownVehicleId;
        String login, password, name, simId, appId, pushId;
        float balance;
        /** Account products bought: pieces ordered, services with the values chosen. */
        final List<JsonObject> products = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        final Set<Integer> friends = new LinkedHashSet<>(), ignored = new HashSet<>();
        final List<JsonObject> groups = new ArrayList<>(), geozones = new ArrayList<>(), pois = new ArrayList<>(),
                rules = new ArrayList<>();

        String contact(String type) {
            for (Contact c : contacts) if (c.isConfirmed && c.type.equals(type)) return c.value;
            return null;
        }
    }

    static class Pos {
        long t; // seconds
        double lat, lng;
        int speed, course, alt, radius, sats;
    }

    static Pos pos(long t, double lat, double lng, int speed, int course, int alt, int radius, int sats) {
        Pos p = new Pos();
        p.t = t;
        p.lat = lat;
        p.lng = lng;
        p.speed = speed;
        p.course = course;
        p.alt = alt;
        p.radius = radius;
        p.sats = sats;
        return p;
    }

    static class Reading {
        long t; // seconds
        double v;
    }

    static class Command {
        int id, targetID;
        String type, status = "Processing", result = "Processing", resultText = "Sent to the tracker";
        long created, done;
    }

    static class Vehicle {
        int id, ownerId;
        long paidUntil;
        int archiveDays = 90;
        boolean requiresSetup;
        /** The tracker takes its commands by SMS to its SIM number (attribute Phone), not over GPRS. */
        boolean smsCommands;
        /** Name, VehicleKind, DeviceId, TrackerType, Phone, Image, Brand, RegNum and the rest. */
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Pos> positions = new ArrayList<>();
        final Map<String, List<Reading>> sensors = new TreeMap<>();
        final Map<Integer, Set<String>> access = new HashMap<>();
        final List<Command> commands = new ArrayList<>();
        final List<JsonObject> schedules = new ArrayList<>();
        /** The vehicle's DVR ("cMSv6"), or null. */
        JsonObject cms;

        String attr(String name) {
            String v = attrs.get(name);
            return v == null ? "" : v;
        }

        Pos last() {
            return positions.isEmpty() ? null : positions.get(positions.size() - 1);
        }

        boolean paid() {
            return paidUntil > System.currentTimeMillis();
        }
    }

    static class Message {
        int id, operatorId, vehicleId;
        String subject, body, status = "New";
        long time; // ms
    }

    /** A confirmation code that was "sent" to a phone or an e-mail address. */
    static class Pending {
        String code;
        int attempts = 3;
        long until, blockedUntil;
    }

    final SecureRandom random = new SecureRandom();
    int nextId = 1;
    float tariffFee = 300;
    final Map<Integer, Operator> operators = new LinkedHashMap<>();
    final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Pending> pending = new HashMap<>();
    /** phone → {inviting operator, vehicle or 0 for friendship}, granted once the phone signs up. */
    final Map<String, List<int[]>> invitations = new HashMap<>();
    final List<Map<String, String>> letters = new ArrayList<>();
    final List<JsonObject> shareLinks = new ArrayList<>();

    Operator addOperator(String login, String password, String name) {
        Operator o = new Operator();
        o.id = nextId++;
        o.login = login;
        o.password = password;
        o.name = name != null ? name : login;
        operators.put(o.id, o);
        return o;
    }

    Contact addContact(Operator o, String type, String value, boolean confirmed) {
        for (Contact c : o.contacts) if (c.type.equals(type) && c.value.equalsIgnoreCase(value)) {
            c.isConfirmed |= confirmed;
            return c;
        }
        Contact c = new Contact();
        c.id = nextId++;
        c.type = type;
        c.value = value;
        c.isConfirmed = confirmed;
        o.contacts.add(c);
        if (confirmed && type.equals("Phone")) acceptInvitations(o, value);
        return c;
    }

    Operator byLogin(String login) {
        if (login == null) return null;
        for (Operator o : operators.values()) if (login.equalsIgnoreCase(o.login)) return o;
        return byContact(login);
    }

    Operator byContact(String value) {
        for (Operator o : operators.values())
            for (Contact c : o.contacts)
                if (c.isConfirmed && (c.value.equalsIgnoreCase(value) || (c.type.equals("Phone") && c.value.equals(phone(value)))))
                    return o;
        return null;
    }

    Operator bySim(String simId) {
        for (Operator o : operators.values()) if (simId != null && simId.equals(o.simId)) return o;
        return null;
    }

    Vehicle addVehicle(Operator owner, String name, String kind) {
        Vehicle v = new Vehicle();
        v.id = nextId++;
        v.ownerId = owner.id;
        v.attrs.put("Name", name);
        v.attrs.put("VehicleKind", kind != null ? kind : "Vehicle");
        vehicles.put(v.id, v);
        return v;
    }

    /** The operator's SIM id, and with it the phone itself as a tracker (a Smartphone vehicle). */
    String ensureSim(Operator o) {
        if (o.simId == null) {
            o.simId = String.format("%08d%08d", random.nextInt(100000000), random.nextInt(100000000));
            String phone = o.contact("Phone");
            Vehicle v = addVehicle(o, phone != null ? phone : o.name, "Smartphone");
            v.attrs.put("DeviceId", o.simId);
            v.attrs.put("TrackerType", "Smartphone");
            if (phone != null) v.attrs.put("Phone", phone);
            o.ownVehicleId = v.id;
        }
        return o.simId;
    }

    Set<String> rights(Operator o, Vehicle v) {
        if (v.ownerId == o.id) return new LinkedHashSet<>(List.of(RIGHTS));
        Set<String> r = v.access.get(o.id);
        return r != null ? r : new LinkedHashSet<>();
    }

    List<Vehicle> visible(Operator o) {
        List<Vehicle> list = new ArrayList<>();
        for (Vehicle v : vehicles.values()) if (rights(o, v).contains("VehicleAccess")) list.add(v);
        return list;
    }

    void addPosition(Vehicle v, Pos p) {
        v.positions.add(p);
        v.positions.sort(Comparator.comparingLong(x -> x.t));
        // The tracker got in touch: the commands sent to it before are now carried out.
        for (Command c : v.commands) {
            if (!"Processing".equals(c.status) || c.created / 1000 > p.t) continue;
            c.status = c.result = "Completed";
            c.done = System.currentTimeMillis();
            c.resultText = "Completed";
            if (c.type.equals("Immobilize") || c.type.equals("Deimmobilize"))
                addReading(v, "Immobilized", p.t, c.type.equals("Immobilize") ? 1 : 0);
            notify(v, c.type, v.attr("Name") + ": " + c.type + " completed");
        }
    }

    void addReading(Vehicle v, String number, long t, double value) {
        Reading r = new Reading();
        r.t = t;
        r.v = value;
        List<Reading> list = v.sensors.computeIfAbsent(number, k -> new ArrayList<>());
        list.add(r);
        list.sort(Comparator.comparingLong(x -> x.t));
        if (number.equals("Alarm") && value == 1) notify(v, "Alarm", v.attr("Name") + ": alarm");
    }

    /** A message to the owner and to everybody who has access to the vehicle. */
    void notify(Vehicle v, String subject, String body) {
        Set<Integer> to = new LinkedHashSet<>(List.of(v.ownerId));
        for (Map.Entry<Integer, Set<String>> e : v.access.entrySet()) if (e.getValue().contains("VehicleAccess")) to.add(e.getKey());
        for (int id : to) message(id, v.id, subject, body);
    }

    void message(int operatorId, int vehicleId, String subject, String body) {
        Message m = new Message();
        m.id = nextId++;
        m.operatorId = operatorId;
        m.vehicleId = vehicleId;
        m.subject = subject;
        m.body = body;
        m.time = System.currentTimeMillis();
        messages.add(m);
    }

    private void acceptInvitations(Operator o, String phone) {
        List<int[]> list = invitations.remove(phone);
        if (list == null) return;
        for (int[] inv : list) {
            Operator from = operators.get(inv[0]);
            Vehicle v = vehicles.get(inv[1]);
            if (from == null) continue;
            from.friends.add(o.id);
            o.friends.add(from.id);
            if (v != null) v.access.computeIfAbsent(o.id, k -> new LinkedHashSet<>()).add("VehicleAccess");
        }
    }

    void deleteOperator(Operator o) {
        operators.remove(o.id);
        vehicles.values().removeIf(v -> v.ownerId == o.id);
        for (Vehicle v : vehicles.values()) v.access.remove(o.id);
        for (Operator other : operators.values()) other.friends.remove(o.id);
        messages.removeIf(m -> m.operatorId == o.id);
    }

    // ---- helpers -------------------------------------------------------------------------------

    static String phone(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Metres between two points (haversine). */
    static double dist(Pos a, Pos b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The plain-text address of a point: its coordinates. */
    static String address(double lat, double lng) {
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    static SimpleDateFormat format(String pattern, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** The date format of the server's JSON: ISO-8601 in UTC without a zone, "2026-12-16T21:30:00". */
    static String iso(long ms) {
        return format("yyyy-MM-dd'T'HH:mm:ss", true).format(new Date(ms));
    }

    /** ISO-8601 in UTC; a fraction and a trailing zone letter are ignored. */
    static long parseIso(String s) throws ParseException {
        return format("yyyy-MM-dd'T'HH:mm:ss", true).parse(s.replace(' ', 'T')).getTime();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(item instanceof JsonElement ? (JsonElement) item : GSON.toJsonTree(item));
        return a;
    }

    static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    // ---- data file -----------------------------------------------------------------------------

    /**
     * Loads accounts with their vehicles, positions and sensor values, e.g.
     * {"accounts":[{"login","password","name","phone","email","vehicles":[{"name","kind","regNum","brand",
     * "deviceId","trackerType","phone","positions":[{"minutesAgo" or "time" (ISO, UTC),"lat","lng","speed","course"}],
     * "sensors":[{"number","minutesAgo" or "time","value"}]}]}]}. Tariffs and balances are not read.
     */
    void load(Reader reader) throws ParseException {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        for (JsonElement ae : root.getAsJsonArray("accounts")) {
            JsonObject a = ae.getAsJsonObject();
            Operator o = addOperator(str(a, "login", null), str(a, "password", null), str(a, "name", null));
            if (a.has("phone")) addContact(o, "Phone", phone(str(a, "phone", "")), true);
            if (a.has("email")) addContact(o, "Email", str(a, "email", ""), true);
            if (!a.has("vehicles")) continue;
            for (JsonElement ve : a.getAsJsonArray("vehicles")) {
                JsonObject j = ve.getAsJsonObject();
                Vehicle v = addVehicle(o, str(j, "name", "Vehicle"), str(j, "kind", "Vehicle"));
                String[][] keys = {{"regNum", "RegNum"}, {"brand", "Brand"}, {"deviceId", "DeviceId"},
                        {"trackerType", "TrackerType"}, {"phone", "Phone"}};
                for (String[] k : keys) if (j.has(k[0])) v.attrs.put(k[1], str(j, k[0], ""));
                for (JsonElement pe : j.has("positions") ? j.getAsJsonArray("positions") : new JsonArray()) {
                    JsonObject pj = pe.getAsJsonObject();
                    addPosition(v, pos(time(pj), pj.get("lat").getAsDouble(), pj.get("lng").getAsDouble(),
                            pj.has("speed") ? pj.get("speed").getAsInt() : 0, pj.has("course") ? pj.get("course").getAsInt() : 0, 0, 0, 8));
                }
                for (JsonElement se : j.has("sensors") ? j.getAsJsonArray("sensors") : new JsonArray()) {
                    JsonObject sj = se.getAsJsonObject();
                    addReading(v, str(sj, "number", ""), time(sj), sj.get("value").getAsDouble());
                }
            }
        }
    }

    private static long time(JsonObject j) throws ParseException {
        if (j.has("time")) return parseIso(str(j, "time", "")) / 1000;
        return System.currentTimeMillis() / 1000 - j.get("minutesAgo").getAsLong() * 60;
    }
}
