// Part of the stand-in for the app's backend, which cannot be had: feedback, agreement pages, push token and the bank e-account.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

public class MiscApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        // Feedback: kept with the session's member (null when anonymous).
        s.route("pub/feed", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String content = r.get("content") == null ? "" : r.get("content").trim();
                if (content.length() < 5) {
                    return Req.fail("40020", "意见内容不能少于5个字");
                }
                JsonObject feed = new JsonObject();
                feed.addProperty("id", String.valueOf(r.store.list("feedback").size() + 1));
                feed.addProperty("member_id", r.session.memberId);
                feed.addProperty("content", content);
                r.store.list("feedback").add(feed);
                return Req.ok(null);
            }
        });
        // The agreement and rules pages, each {name, url} of a page this server serves.
        s.route("pub/urls", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(r.store.obj("urls"));
            }
        });
        // The device's push token, one per session, with the session's member for pushes to members.
        s.route("pub/xg", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject push = r.store.find("push_tokens", "token_id", r.session.tokenId);
                if (push == null) {
                    push = new JsonObject();
                    push.addProperty("token_id", r.session.tokenId);
                    r.store.list("push_tokens").add(push);
                }
                push.addProperty("member_id", r.session.memberId);
                push.addProperty("xg_token", r.get("xg_token"));
                return Req.ok(null);
            }
        });
        // Whether the member of this mobile has opened a CCB e-account ("ccb_eacc" = "1"): 1 or 0.
        s.route("check/e_account", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject member = r.store.find("members", "mobile", r.get("mobile"));
                boolean opened = member != null && "1".equals(Store.text(member, "ccb_eacc"));
                return Req.ok(Req.map("result", opened ? "1" : "0"));
            }
        });
        // The bank's entry page and the form handed to it for the member (the app sends only filmflyId).
        s.route("get/ccb_url", StubServer.NO_KEY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject member = r.store.member(r.get("filmflyId"));
                if (member == null) {
                    return Req.fail("40100", "请先登录");
                }
                JsonObject ccb = r.store.obj("ccb").deepCopy();
                ccb.addProperty("ccbParam", "filmflyId=" + Store.text(member, "memberId") + "&mobile="
                        + Store.text(member, "mobile"));
                return Req.ok(ccb);
            }
        });
    }
}
