// Part of the stand-in for the app's backend, which cannot be had: one call as a handler sees it (the
// form fields, the session and its member) and the builders of the answer envelope.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {

    public final StubServer server;
    public final Store store;
    /** The endpoint path, e.g. "pub/init". */
    public final String path;
    /** The decoded form; every key keeps all its values (repeated "k[]" keys). */
    public final Map<String, List<String>> form;
    /** The caller's session; null on NONE routes (no token sent). */
    public Store.Session session;

    Req(StubServer server, String path, Map<String, List<String>> form) {
        this.server = server;
        this.store = server.store();
        this.path = path;
        this.form = form;
    }

    /** The first value of a form field, or null when it was not sent. */
    public String get(String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    /** Every value of a repeated field such as "seat_ids[]"; empty when it was not sent. */
    public List<String> list(String key) {
        List<String> values = form.get(key);
        return values == null ? new ArrayList<String>() : values;
    }

    /** The member logged in on this session, or null (anonymous or no session). */
    public JsonObject member() {
        return session == null || session.memberId == null ? null : store.member(session.memberId);
    }

    /** Success: data must be an object (a Map, a JsonObject or a bean); null gives {}. */
    public static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("ret_code", "0");
        answer.put("ret_message", "成功");
        answer.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
        return answer;
    }

    /** Failure with a readable message; data is {} as always. */
    public static Map<String, Object> fail(String code, String message) {
        Map<String, Object> answer = ok(null);
        answer.put("ret_code", code);
        answer.put("ret_message", message);
        return answer;
    }

    /** A small JSON object built from key, value pairs: map("list", banners, "unc", "0"). */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
