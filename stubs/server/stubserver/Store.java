// Part of the stand-in for the app's backend, which cannot be had: the server's state in memory. It is
// seeded from stubs/server/data.json (one top-level key per kind of record) and changes as the app calls;
// it also holds the token sessions and the SMS codes (printed on the console, read by tests).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Store {

    /** A token pair handed out by pub/init; memberId is null while nobody is logged in. */
    public static class Session {
        public final String tokenId;
        public final String token;
        public String memberId;

        Session(String tokenId, String token, String memberId) {
            this.tokenId = tokenId;
            this.token = token;
            this.memberId = memberId;
        }
    }

    /** Every kind of record by its top-level key in data.json, plus "plans" made at start. */
    public final JsonObject data;
    /** Live sessions by token_id; clearing it makes every token unknown (40010). */
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Random random = new SecureRandom();
    private int lastTokenId = 10000;

    Store(File file, String baseUrl) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
        absolute(data, baseUrl);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (JsonObject movie : all("movies", null, null)) {
            if (movie.has("release_days")) {
                movie.addProperty("release_time", day.format(daysFromToday(movie.get("release_days").getAsInt()).getTime()));
            }
        }
        makePlans(day);
    }

    /** Paths in data.json written as "static/..." become absolute URLs of this server. */
    private static void absolute(JsonElement e, String baseUrl) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (isStatic(v)) {
                    entry.setValue(new JsonPrimitive(baseUrl + v.getAsString()));
                } else {
                    absolute(v, baseUrl);
                }
            }
        } else if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isStatic(array.get(i))) {
                    array.set(i, new JsonPrimitive(baseUrl + array.get(i).getAsString()));
                } else {
                    absolute(array.get(i), baseUrl);
                }
            }
        }
    }

    private static boolean isStatic(JsonElement v) {
        return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("static/");
    }

    private static Calendar daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /**
     * Each "schedules" entry (a movie in a hall at given times of day) becomes one plan per time for
     * today and the next 2 days: plan_id, cinema_id, hall_id, movie_id, date (yyyy-MM-dd), time (HH:mm),
     * start (epoch seconds) and the entry's prices and copy fields.
     */
    private void makePlans(SimpleDateFormat day) {
        JsonArray plans = list("plans");
        int planId = 1000;
        for (int d = 0; d <= 2; d++) {
            for (JsonObject schedule : all("schedules", null, null)) {
                for (JsonElement time : schedule.getAsJsonArray("times")) {
                    String[] hm = time.getAsString().split(":");
                    Calendar start = daysFromToday(d);
                    start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                    start.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                    JsonObject plan = new JsonObject();
                    plan.addProperty("plan_id", String.valueOf(++planId));
                    for (Map.Entry<String, JsonElement> e : schedule.entrySet()) {
                        if (!e.getKey().equals("times")) {
                            plan.add(e.getKey(), e.getValue());
                        }
                    }
                    plan.addProperty("date", day.format(start.getTime()));
                    plan.addProperty("time", time.getAsString());
                    plan.addProperty("start", String.valueOf(start.getTimeInMillis() / 1000));
                    plans.add(plan);
                }
            }
        }
    }

    /** The records of a kind (a top-level array of data.json); an empty array is made if absent. */
    public JsonArray list(String kind) {
        if (!data.has(kind)) {
            data.add(kind, new JsonArray());
        }
        return data.getAsJsonArray(kind);
    }

    /** A single-record kind (a top-level object of data.json such as "ad" or "version"). */
    public JsonObject obj(String kind) {
        return data.getAsJsonObject(kind);
    }

    /** The records of a kind whose field key equals value as text; every record when key is null. */
    public List<JsonObject> all(String kind, String key, String value) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : list(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (key == null || (value != null && value.equals(text(o, key)))) {
                found.add(o);
            }
        }
        return found;
    }

    /** The first record of a kind whose field key equals value, or null. */
    public JsonObject find(String kind, String key, String value) {
        List<JsonObject> found = all(kind, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A field as text; null when it is absent or JSON null. */
    public static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    public JsonObject member(String memberId) {
        return find("members", "memberId", memberId);
    }

    /** A fresh URL-safe token pair: a numeric token_id and 32 hex digits. */
    public Session newSession(String memberId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        Session session = new Session(String.valueOf(++lastTokenId), token.toString(), memberId);
        sessions.put(session.tokenId, session);
        return session;
    }

    /** The session of a token pair, or null when the pair is unknown. */
    public Session session(String tokenId, String token) {
        Session session = tokenId == null ? null : sessions.get(tokenId);
        return session != null && session.token.equals(token) ? session : null;
    }

    /** "Sends" a new random 6-digit code for (mobile, purpose): there is no gateway, so it is printed. */
    public synchronized String sendSms(String mobile, String purpose) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile + "|" + purpose, code);
        System.out.println("SMS to " + mobile + " (" + purpose + "): " + code);
        return code;
    }

    /** The last code sent for (mobile, purpose), or null: what a handler checks and a test reads. */
    public synchronized String smsCode(String mobile, String purpose) {
        return smsCodes.get(mobile + "|" + purpose);
    }
}
