// Part of the stand-in for the app's backend, which cannot be had: the pub area (handshake, splash ad,
// cities, banners, popup) and the version check.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PubApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        // Handshake: checks its own sign over the stamp and opens a session, logged in as the member
        // whose passport is sent (anonymous for the app's default passport or an unknown one).
        s.route("pub/init", StubServer.NONE, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                if (!stampSigned(r.server, r.get("stamp"), r.get("sign"))) {
                    return Req.fail("40003", "签名错误");
                }
                String passport = r.get("member_passport");
                JsonObject member = passport == null || passport.isEmpty() || passport.equals(r.server.memberPassport)
                        ? null : r.store.find("members", "passport", passport);
                Store.Session session = r.store.newSession(member == null ? null : Store.text(member, "memberId"));
                return Req.ok(Req.map("token", Req.map("token", session.token, "token_id", session.tokenId)));
            }
        });
        s.route("pub/ad", StubServer.NONE, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("ad", r.store.obj("ad")));
            }
        });
        s.route("update/version", StubServer.NONE, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(r.store.obj("version"));
            }
        });
        s.route("pub/city_hot", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                // The app trims the last character (市) of the list's names but keeps the hot ones as
                // they come, so these come in that short form.
                List<JsonObject> hot = new ArrayList<JsonObject>();
                for (JsonObject city : r.store.all("cities", "hot", "1")) {
                    JsonObject copy = city.deepCopy();
                    String name = Store.text(city, "name");
                    copy.addProperty("name", name.substring(0, name.length() - 1));
                    hot.add(copy);
                }
                return Req.ok(Req.map("city", hot));
            }
        });
        s.route("pub/city_list", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("city", r.store.list("cities")));
            }
        });
        s.route("pub/banner", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("list", r.store.all("banners", "city_id", r.get("city_id"))));
            }
        });
        s.route("pub/popup", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("list", r.store.all("popups", "city_id", r.get("city_id"))));
            }
        });
    }

    /**
     * sign = md5(app_key + stamp[0..5] + client_secret + stamp[5..10]) over a 10-digit stamp within 10
     * minutes of now. The app reads the clock once for stamp and again for sign, so sign may be made
     * over a stamp one or two seconds later.
     */
    static boolean stampSigned(StubServer s, String stamp, String sign) {
        if (stamp == null || sign == null || !stamp.matches("\\d{10}")) {
            return false;
        }
        long t = Long.parseLong(stamp);
        if (Math.abs(System.currentTimeMillis() / 1000 - t) > 600) {
            return false;
        }
        for (long u = t; u <= t + 2; u++) {
            String v = String.valueOf(u);
            if (sign.equalsIgnoreCase(StubServer.md5(s.appKey + v.substring(0, 5) + s.clientSecret + v.substring(5, 10)))) {
                return true;
            }
        }
        return false;
    }
}
