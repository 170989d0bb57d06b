// Stand-in for the app's backend: an in-memory HTTP server answering the endpoints NetworkManager calls.
package com.valtedor.valtedor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {

    public static final int PORT = 18089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    public static final String EMAIL = "provider@example.com";
    public static final String PASSWORD = "password1";

    private static final int JOB_PAGE = 5;
    private static final int MESSAGE_PAGE = 10;
    private static final int PAYOUT_PAGE = 5;
    private static final String[] TIME_KEYS = {"visit_at", "ends_at", "created_at", "paid_at", "starts_at"};
    private static final String[] CARD_FIELDS = {"number", "name", "routing_code", "date_of_birth",
            "street_address", "locality", "region", "postal_code"};
    private static final List<String> SCHEDULED = Arrays.asList("accepted", "time_confirmed", "started",
            "more_time_requested", "finished", "paid");

    /** Reference time in epoch seconds, set by reset(); seed times are offsets from it. */
    public static long now;
    /** Accounts: id, email, password, role, name, phone and the User flags (has_avatar, cc_tail, ...). */
    public static final List<JsonObject> users = new ArrayList<>();
    /** Live sessions: token to user id. */
    public static final Map<String, String> sessions = new HashMap<>();
    /** Service catalogue: id, title, icon_url, service_disabled. */
    public static final List<JsonObject> catalogue = new ArrayList<>();
    /** Each user's services: user, id (catalogue id), enabled, hourly_rate. */
    public static final List<JsonObject> services = new ArrayList<>();
    /** Job requests: id, consumer_id, contractor_id, service_id, location, visit_at, ends_at, status, ... */
    public static final List<JsonObject> jobRequests = new ArrayList<>();
    /** Chat messages in created order: id, job_request_id, user_id, content, created_at. */
    public static final List<JsonObject> messages = new ArrayList<>();
    /** Payouts: id, user, created_at, Status, cc_tail, cc_brand, amount, paid_at. */
    public static final List<JsonObject> payouts = new ArrayList<>();
    /** Bank accounts: id, user and the CreditCard fields. */
    public static final List<JsonObject> bankAccounts = new ArrayList<>();
    /** The users' own calendar events: id, user, title, starts_at, ends_at, travel_time. */
    public static final List<JsonObject> events = new ArrayList<>();
    /** Registered devices: user, provider, uuid. */
    public static final List<JsonObject> devices = new ArrayList<>();
    /** Sent locations: user, latitude, longitude, address. */
    public static final List<JsonObject> locations = new ArrayList<>();
    /** Sent invitations: user, collection. */
    public static final List<JsonObject> invitations = new ArrayList<>();
    /** Reported payout ids, in the order received. */
    public static final List<String> reports = new ArrayList<>();
    /** Uploaded avatar bytes by user id. */
    public static final Map<String, byte[]> avatars = new HashMap<>();

    private static HttpServer server;
    private static ExecutorService executor;
    private static boolean loaded;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        if (!loaded) {
            reset();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    public static void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (BackendStub.class) {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
            e.shutdownNow();
        }
    }

    /** Reloads backend-seed.json, shifting its time offsets by a fresh "now"; drops all sessions. */
    public static synchronized void reset() {
        now = clock();
        JsonObject seed;
        try (Reader r = new InputStreamReader(BackendStub.class.getResourceAsStream("/backend-seed.json"),
                StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fill(users, seed, "users");
        fill(catalogue, seed, "catalogue");
        fill(services, seed, "services");
        fill(jobRequests, seed, "job_requests");
        fill(messages, seed, "messages");
        fill(payouts, seed, "payouts");
        fill(bankAccounts, seed, "bank_accounts");
        fill(events, seed, "events");
        fill(devices, seed, "devices");
        fill(locations, seed, "locations");
        fill(invitations, seed, "invitations");
        sessions.clear();
        reports.clear();
        avatars.clear();
        loaded = true;
    }

    /** Opens a session for the account with this email and returns its token, or null. */
    public static synchronized String tokenFor(String email) {
        JsonObject user = byEmail(email);
        return user == null ? null : newSession(str(user, "id"));
    }

    private static void fill(List<JsonObject> list, JsonObject seed, String key) {
        list.clear();
        if (!seed.has(key)) {
            return;
        }
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            for (String k : TIME_KEYS) {
                if (o.has(k) && !o.get(k).isJsonNull()) {
                    o.addProperty(k, now + o.get(k).getAsLong());
                }
            }
            list.add(o);
        }
    }

    private static long clock() {
        return System.currentTimeMillis() / 1000;
    }

    private static void serve(HttpExchange ex) throws IOException {
        // no connection is kept alive, so none is left open to a stand-in that stop() ended
        ex.getResponseHeaders().set("Connection", "close");
        try {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            form.putAll(parse(ex.getRequestURI().getRawQuery()));
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (BackendStub.class) {
                route(ex, ex.getRequestMethod(), path.split("/"), form);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String m, String[] p, Map<String, String> f) throws IOException {
        int n = p.length;
        if (p[0].equals("auth") && n == 2 && m.equals("POST")) {
            if (p[1].equals("register")) {
                register(ex, f);
                return;
            } else if (p[1].equals("login")) {
                JsonObject user = byEmail(f.get("email"));
                if (user == null || !str(user, "password").equals(f.get("password"))
                        || !str(user, "role").equals(f.get("role"))) {
                    send(ex, 422, wrap("errors", wrap("email", new JsonPrimitive("Invalid email or password"))));
                } else {
                    send(ex, 200, wrap("jwt", new JsonPrimitive(newSession(str(user, "id")))));
                }
                return;
            } else if (p[1].equals("password")) {
                boolean known = byEmail(f.get("email")) != null;
                send(ex, known ? 200 : 422,
                        known ? new JsonObject() : wrap("errors", wrap("email", new JsonPrimitive("Email not found"))));
                return;
            }
        }
        if (p[0].equals("avatars") && n == 3 && m.equals("GET")) {
            byte[] bytes = avatars.get(p[1]);
            if (bytes == null || !p[2].endsWith(".jpg")) {
                send(ex, 404, null);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            return;
        }
        boolean authDelete = p[0].equals("auth") && n == 2 && m.equals("DELETE");
        if (!authDelete && !(p[0].equals("profile") && n >= 2)) {
            send(ex, 404, null);
            return;
        }
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        JsonObject user = find(users, "id", sessions.get(token));
        if (user == null) {
            send(ex, 401, new JsonObject());
            return;
        }
        String uid = str(user, "id");
        if (authDelete && p[1].equals("logout")) {
            sessions.remove(token);
            send(ex, 200, new JsonObject());
        } else if (authDelete && p[1].equals("account")) {
            users.remove(user);
            sessions.values().removeAll(Collections.singleton(uid));
            send(ex, 200, new JsonObject());
        } else if (authDelete) {
            send(ex, 404, null);
        } else if (p[1].equals("settings") && n == 2) {
            if (m.equals("GET")) {
                send(ex, 200, publicUser(user));
            } else {
                updateSettings(user, f);
                send(ex, 200, wrap("user", publicUser(user)));
            }
        } else if (p[1].equals("devices") && m.equals("POST")) {
            remember(ex, devices, uid, f, "provider", "uuid");
        } else if (p[1].equals("locations") && m.equals("POST")) {
            remember(ex, locations, uid, f, "latitude", "longitude", "address");
        } else if (p[1].equals("invitations") && m.equals("POST")) {
            remember(ex, invitations, uid, f, "collection");
        } else if (p[1].equals("services")) {
            services(ex, m, p, f, uid);
        } else if (p[1].equals("job_requests")) {
            jobRequests(ex, m, p, f, user);
        } else if (p[1].equals("bank_accounts")) {
            bankAccounts(ex, m, p, f, user);
        } else if (p[1].equals("payouts")) {
            payouts(ex, m, p, f, uid);
        } else if (p[1].equals("schedule") && n == 4 && m.equals("GET")) {
            send(ex, 200, wrap("data", schedule(uid, Integer.parseInt(p[2]), Integer.parseInt(p[3]))));
        } else if (p[1].equals("events")) {
            events(ex, m, p, f, uid);
        } else {
            send(ex, 404, null);
        }
    }

    private static void register(HttpExchange ex, Map<String, String> f) throws IOException {
        JsonObject errors = new JsonObject();
        for (String field : new String[]{"email", "password", "phone", "role", "name"}) {
            if (f.get(field) == null || f.get(field).trim().isEmpty()) {
                errors.addProperty(field, Character.toUpperCase(field.charAt(0)) + field.substring(1) + " can't be blank");
            }
        }
        if (!errors.has("email") && !f.get("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.addProperty("email", "Email is invalid");
        }
        if (errors.size() > 0) {
            send(ex, 422, wrap("errors", errors));
            return;
        }
        JsonObject existing = byEmail(f.get("email"));
        if (existing != null && str(existing, "role").equals(f.get("role"))) {
            send(ex, 422, wrap("errors", wrap("email", new JsonPrimitive("has already been taken"))));
            return;
        } else if (existing != null) {
            send(ex, 422, wrap("has_another_account", new JsonPrimitive(true)));
            return;
        }
        String id = nextId(users);
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("email", f.get("email").trim());
        copy(f, u, "password", "role", "name", "phone");
        for (String k : new String[]{"has_avatar", "is_online", "terms_accepted", "id_verified", "phone_verified"}) {
            u.addProperty(k, false);
        }
        u.addProperty("notifications_enabled", true);
        users.add(u);
        if (f.get("role").equals("contractor")) {
            for (JsonObject c : catalogue) {
                JsonObject row = new JsonObject();
                row.addProperty("user", id);
                row.addProperty("id", str(c, "id"));
                row.addProperty("enabled", false);
                row.addProperty("hourly_rate", 0);
                services.add(row);
            }
        }
        send(ex, 200, wrap("jwt", new JsonPrimitive(newSession(id))));
    }

    private static void updateSettings(JsonObject user, Map<String, String> f) {
        for (String k : new String[]{"notifications_enabled", "is_online", "terms_accepted"}) {
            if (f.containsKey(k)) {
                user.addProperty(k, Boolean.parseBoolean(f.get(k)));
            }
        }
        copy(f, user, "phone", "name");
        if (f.containsKey("terms_accepted_at")) {
            user.addProperty("terms_accepted_at", Long.parseLong(f.get("terms_accepted_at")));
        }
        if (f.containsKey("avatar[file]")) {
            avatars.put(str(user, "id"), Base64.getMimeDecoder().decode(f.get("avatar[file]")));
            user.addProperty("has_avatar", true);
        }
    }

    private static void services(HttpExchange ex, String m, String[] p, Map<String, String> f, String uid) throws IOException {
        if (p.length == 2 && m.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject row : services) {
                if (uid.equals(str(row, "user"))) {
                    list.add(serviceJson(uid, str(row, "id")));
                }
            }
            send(ex, 200, list);
            return;
        }
        JsonObject row = p.length == 3 && m.equals("PUT") ? serviceRow(uid, p[2]) : null;
        if (row == null) {
            send(ex, 404, null);
            return;
        }
        if (f.containsKey("enabled")) {
            row.addProperty("enabled", Boolean.parseBoolean(f.get("enabled")));
        }
        if (f.containsKey("hourly_rate")) {
            row.addProperty("hourly_rate", Math.round(Float.parseFloat(f.get("hourly_rate"))));
        }
        send(ex, 200, wrap("service", serviceJson(uid, p[2])));
    }

    private static void jobRequests(HttpExchange ex, String m, String[] p, Map<String, String> f, JsonObject user) throws IOException {
        String uid = str(user, "id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject job : jobRequests) {
            if (uid.equals(str(job, "contractor_id")) || uid.equals(str(job, "consumer_id"))) {
                mine.add(job);
            }
        }
        if (p.length == 2 && m.equals("GET")) {
            sortBy(mine, "id", 1);
            JsonArray all = new JsonArray();
            for (JsonObject job : mine) {
                all.add(jobJson(job));
            }
            send(ex, 200, wrap("data", page(all, f.get("page"), JOB_PAGE)));
            return;
        }
        JsonObject job = p.length > 2 ? find(mine, "id", p[2]) : null;
        String action = p.length == 4 ? p[3] : "";
        if (job == null || p.length > 4) {
            send(ex, 404, null);
        } else if (p.length == 3 && m.equals("GET")) {
            send(ex, 200, wrap("job_request", jobJson(job)));
        } else if (action.equals("messages") && m.equals("POST")) {
            JsonObject msg = new JsonObject();
            msg.addProperty("id", nextId(messages));
            msg.addProperty("job_request_id", str(job, "id"));
            msg.addProperty("user_id", uid);
            msg.addProperty("content", f.get("content"));
            msg.addProperty("created_at", clock());
            messages.add(msg);
            send(ex, 200, wrap("message", messageJson(msg)));
        } else if (action.equals("messages") && m.equals("GET")) {
            job.addProperty("unread_messages_count", 0);
            send(ex, 200, wrap("data", messagePage(str(job, "id"), f.get("last_message_id"), f.get("first_message_id"))));
        } else if (m.equals("PUT") && action.equals("accept") && !"invited".equals(str(job, "status"))) {
            send(ex, 422, wrap("errors", wrap("status", new JsonPrimitive("Job request is no longer open"))));
        } else if (m.equals("PUT") && jobAction(job, action, f)) {
            send(ex, 200, wrap("job_request", jobJson(job)));
        } else {
            send(ex, 404, null);
        }
    }

    /** Applies a status change; false for an unknown action. */
    private static boolean jobAction(JsonObject job, String action, Map<String, String> f) {
        long visit = num(job, "visit_at");
        long ends = num(job, "ends_at") == 0 ? visit + 3600 : num(job, "ends_at");
        if (action.equals("accept")) {
            job.addProperty("status", "accepted");
            job.addProperty("ends_at", ends);
        } else if (action.equals("start")) {
            job.addProperty("status", "started");
        } else if (action.equals("finish")) {
            long quarters = Math.max(1, Math.round((clock() - visit) / 900.0));
            job.addProperty("status", "finished");
            job.addProperty("hours_spent", quarters / 4.0);
        } else if (action.equals("cancel")) {
            job.addProperty("status", "canceled");
        } else if (action.equals("request_more_time")) {
            job.addProperty("status", "more_time_requested");
            job.addProperty("ends_at", ends + Long.parseLong(f.get("content")));
        } else {
            return false;
        }
        return true;
    }

    /**
     * after (last_message_id): all later messages; before (first_message_id): the page just before
     * it; neither: the newest page.
     */
    private static JsonArray messagePage(String jobId, String after, String before) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject msg : messages) {
            long id = num(msg, "id");
            if (jobId.equals(str(msg, "job_request_id"))
                    && (after == null || id > Long.parseLong(after))
                    && (before == null || id < Long.parseLong(before))) {
                list.add(msg);
            }
        }
        if (after == null && list.size() > MESSAGE_PAGE) {
            list = list.subList(list.size() - MESSAGE_PAGE, list.size());
        }
        JsonArray result = new JsonArray();
        for (JsonObject msg : list) {
            result.add(messageJson(msg));
        }
        return result;
    }

    private static void bankAccounts(HttpExchange ex, String m, String[] p, Map<String, String> f, JsonObject user) throws IOException {
        String uid = str(user, "id");
        List<JsonObject> mine = owned(bankAccounts, uid);
        JsonObject card;
        if (p.length == 2 && m.equals("GET")) {
            JsonArray data = new JsonArray();
            for (JsonObject c : mine) {
                data.add(strip(c, "user"));
            }
            send(ex, 200, wrap("data", data));
            return;
        } else if (p.length == 2 && m.equals("POST")) {
            card = new JsonObject();
            card.addProperty("id", nextId(bankAccounts));
            card.addProperty("user", uid);
            bankAccounts.add(card);
        } else if (p.length == 3 && m.equals("PUT") && find(mine, "id", p[2]) != null) {
            card = find(mine, "id", p[2]);
        } else {
            send(ex, 404, null);
            return;
        }
        copy(f, card, CARD_FIELDS);
        String digits = str(card, "number") == null ? "" : str(card, "number").replaceAll("\\D", "");
        if (digits.length() > 0) {
            char d = digits.charAt(0);
            user.addProperty("cc_tail", digits.substring(Math.max(0, digits.length() - 4)));
            user.addProperty("cc_brand", d == '4' ? "visa" : d == '5' ? "master_card" : d == '3' ? "amex"
                    : d == '6' ? "discover" : "jcb");
        }
        send(ex, 200, wrap("bank_account", strip(card, "user")));
    }

    private static void payouts(HttpExchange ex, String m, String[] p, Map<String, String> f, String uid) throws IOException {
        List<JsonObject> mine = owned(payouts, uid);
        if (p.length == 2 && m.equals("GET")) {
            sortBy(mine, "created_at", -1);
            JsonArray all = new JsonArray();
            for (JsonObject payout : mine) {
                JsonObject o = strip(payout, "user");
                o.addProperty("invoice_url", BASE_URL + "/profile/payouts/" + str(payout, "id") + ".pdf");
                all.add(o);
            }
            send(ex, 200, wrap("data", page(all, f.get("page"), PAYOUT_PAGE)));
        } else if (p.length == 4 && p[3].equals("report") && m.equals("POST") && find(mine, "id", p[2]) != null) {
            reports.add(p[2]);
            send(ex, 200, new JsonObject());
        } else {
            send(ex, 404, null);
        }
    }

    /** The month's days that have events, each {date, events}; jobs from accepted on count as events. */
    private static JsonArray schedule(String uid, int year, int month) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : owned(events, uid)) {
            list.add(strip(e, "user"));
        }
        for (JsonObject job : jobRequests) {
            if (uid.equals(str(job, "contractor_id")) && SCHEDULED.contains(str(job, "status"))) {
                JsonObject service = find(catalogue, "id", str(job, "service_id"));
                JsonObject e = new JsonObject();
                e.addProperty("id", "job-" + str(job, "id"));
                e.addProperty("title", service == null ? "" : str(service, "title"));
                e.addProperty("starts_at", num(job, "visit_at"));
                e.addProperty("ends_at", num(job, "ends_at") == 0 ? num(job, "visit_at") + 3600 : num(job, "ends_at"));
                e.addProperty("travel_time", 900);
                list.add(e);
            }
        }
        sortBy(list, "starts_at", 1);
        TreeMap<Integer, JsonArray> days = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (JsonObject e : list) {
            cal.setTimeInMillis(num(e, "starts_at") * 1000L);
            if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month) {
                JsonArray day = days.get(cal.get(Calendar.DAY_OF_MONTH));
                if (day == null) {
                    day = new JsonArray();
                    days.put(cal.get(Calendar.DAY_OF_MONTH), day);
                }
                day.add(e);
            }
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<Integer, JsonArray> day : days.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("date", String.format("%04d-%02d-%02d", year, month, day.getKey()));
            o.add("events", day.getValue());
            data.add(o);
        }
        return data;
    }

    private static void events(HttpExchange ex, String m, String[] p, Map<String, String> f, String uid) throws IOException {
        JsonObject event;
        if (p.length == 2 && m.equals("POST")) {
            event = new JsonObject();
            event.addProperty("id", nextId(events));
            event.addProperty("user", uid);
            events.add(event);
        } else if (p.length == 3 && !m.equals("GET") && find(owned(events, uid), "id", p[2]) != null) {
            event = find(owned(events, uid), "id", p[2]);
            if (m.equals("DELETE")) {
                events.remove(event);
                send(ex, 200, new JsonObject());
                return;
            }
        } else {
            send(ex, 404, null);
            return;
        }
        copy(f, event, "title");
        for (String k : new String[]{"starts_at", "ends_at", "travel_time"}) {
            if (f.containsKey(k)) {
                event.addProperty(k, Long.parseLong(f.get(k)));
            }
        }
        send(ex, 200, wrap("event", strip(event, "user")));
    }

    private static JsonObject jobJson(JsonObject job) {
        JsonObject j = strip(job, "consumer_id", "contractor_id", "service_id");
        j.addProperty("ends_at", num(job, "ends_at"));
        j.add("consumer", publicUser(find(users, "id", str(job, "consumer_id"))));
        j.add("contractor", publicUser(find(users, "id", str(job, "contractor_id"))));
        j.add("service", serviceJson(str(job, "contractor_id"), str(job, "service_id")));
        return j;
    }

    /** A catalogue entry with this user's enabled flag and rate. */
    private static JsonElement serviceJson(String uid, String serviceId) {
        JsonObject c = find(catalogue, "id", serviceId);
        if (c == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject s = c.deepCopy();
        JsonObject row = serviceRow(uid, serviceId);
        s.addProperty("enabled", row != null && row.get("enabled").getAsBoolean());
        s.addProperty("hourly_rate", row == null ? 0 : row.get("hourly_rate").getAsInt());
        return s;
    }

    private static JsonObject serviceRow(String uid, String serviceId) {
        return find(owned(services, uid), "id", serviceId);
    }

    private static JsonObject messageJson(JsonObject msg) {
        JsonObject o = strip(msg, "job_request_id");
        JsonObject sender = find(users, "id", str(msg, "user_id"));
        o.addProperty("has_avatar", sender != null && sender.get("has_avatar").getAsBoolean());
        return o;
    }

    private static JsonElement publicUser(JsonObject user) {
        return user == null ? JsonNull.INSTANCE : strip(user, "email", "password", "role", "terms_accepted_at");
    }

    private static void remember(HttpExchange ex, List<JsonObject> list, String uid, Map<String, String> f,
                                 String... keys) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("user", uid);
        copy(f, o, keys);
        list.add(o);
        send(ex, 200, new JsonObject());
    }

    private static String newSession(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uid);
        return token;
    }

    private static JsonObject byEmail(String email) {
        for (JsonObject u : users) {
            if (email != null && str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private static JsonArray page(JsonArray all, String page, int size) {
        int from = ((page == null ? 1 : Integer.parseInt(page)) - 1) * size;
        JsonArray result = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + size); i++) {
            result.add(all.get(i));
        }
        return result;
    }

    /** Sorts by a numeric (or numeric string) field; sign -1 for descending. */
    private static void sortBy(List<JsonObject> list, final String key, final int sign) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return sign * Long.compare(num(a, key), num(b, key));
            }
        });
    }

    private static String nextId(List<JsonObject> list) {
        long max = 0;
        for (JsonObject o : list) {
            max = Math.max(max, num(o, "id"));
        }
        return String.valueOf(max + 1);
    }

    private static List<JsonObject> owned(List<JsonObject> list, String uid) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : list) {
            if (uid.equals(str(o, "user"))) {
                result.add(o);
            }
        }
        return result;
    }

    /** Copies those of the form fields that were sent into o, as strings. */
    private static void copy(Map<String, String> f, JsonObject o, String... keys) {
        for (String k : keys) {
            if (f.containsKey(k)) {
                o.addProperty(k, f.get(k));
            }
        }
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (value != null && value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject strip(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String k : keys) {
            copy.remove(k);
        }
        return copy;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                map.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** A null body sends none at all. */
    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
