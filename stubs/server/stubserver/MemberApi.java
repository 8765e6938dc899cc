// Part of the stand-in for the app's backend, which cannot be had: members, log-in and the account.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

public class MemberApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        // Password log-in: acc is the mobile, pwd the md5 of the password. The member is attached
        // to the calling session and gets a passport that later pub/init calls send.
        s.route("member/login", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject member = r.store.find("members", "mobile", r.get("acc"));
                if (member == null || !String.valueOf(Store.text(member, "pwd")).equalsIgnoreCase(r.get("pwd"))) {
                    return Req.fail("40200", "手机号或密码错误");
                }
                return login(r, member);
            }
        });
    }

    /** Logs the session in as member and answers the member with a new passport. */
    static Map<String, Object> login(Req r, JsonObject member) {
        String passport = UUID.randomUUID().toString().replace("-", "");
        member.addProperty("passport", passport);
        r.session.memberId = Store.text(member, "memberId");
        return Req.ok(Req.map("member", Req.map("memberId", r.session.memberId, "mobile", Store.text(member, "mobile"),
                "passport", passport, "passport_timeout", "2592000", "set_pwd", "1", "fill_mobile", "0")));
    }
}
