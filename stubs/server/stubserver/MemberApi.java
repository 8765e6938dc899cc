// Part of the stand-in for the app's backend, which cannot be had: members, log-in and the account.
// Members keep an md5 password ("" for none), a passport while logged in, and their QQ/WeChat/Weibo
// links ("links": {type: open_id}). SMS codes expire after VALID seconds and are used once.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemberApi implements StubServer.Api {

    /** Seconds before a new code may be asked for (the app's countdown) and seconds a code stays valid. */
    static final int LIFE = 60, VALID = 600;
    /** The app's SMS purposes (AppInterface's service_id values). */
    static final List<String> PURPOSES = Arrays.asList("login", "register", "register2", "bind_mobile",
            "change_mobile_new", "change_mobile_old", "find_pwd", "third_bind");
    /** Third-party types as the app sends them ("1" WeChat, "2" Sina Weibo, "3" QQ). */
    static final List<String> LINK_TYPES = Arrays.asList("1", "2", "3");

    @Override
    public void register(StubServer s) {
        // Password log-in: acc is the mobile, pwd the md5 of the password. The member is attached
        // to the calling session and gets a passport that later pub/init calls send.
        s.route("member/login", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject member = r.store.find("members", "mobile", r.get("acc"));
                String pwd = member == null ? null : Store.text(member, "pwd");
                if (pwd == null || pwd.isEmpty() || !pwd.equalsIgnoreCase(r.get("pwd"))) {
                    return Req.fail("40200", "手机号或密码错误");
                }
                return login(r, member);
            }
        });
        // A verification code for (mobile, service_id); it is printed, as there is no SMS gateway.
        s.route("member/code", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = r.get("mobile");
                String purpose = r.get("service_id");
                if (!isMobile(mobile)) {
                    return Req.fail("40201", "手机号格式不正确");
                }
                if (!PURPOSES.contains(purpose)) {
                    return Req.fail("40203", "短信类型错误");
                }
                JsonObject owner = r.store.find("members", "mobile", mobile);
                JsonObject me = r.member();
                if (owner != null && purpose.startsWith("register")) {
                    return Req.fail("40204", "该手机号已注册");
                }
                if (owner == null && purpose.equals("find_pwd")) {
                    return Req.fail("40205", "该手机号未注册");
                }
                if (owner != null && owner != me && (purpose.equals("bind_mobile") || purpose.equals("change_mobile_new"))) {
                    return Req.fail("40206", "该手机号已被其他账号使用");
                }
                if (purpose.equals("change_mobile_old") && (me == null || !mobile.equals(Store.text(me, "mobile")))) {
                    return Req.fail("40207", "手机号与当前绑定的手机号不一致");
                }
                sendCode(r, mobile, purpose);
                return Req.ok(Req.map("life", String.valueOf(LIFE)));
            }
        });
        // Log-in with an SMS code; a mobile that is new becomes a member without a password.
        s.route("member/mobile_login", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = r.get("mobile");
                if (!useCode(r, mobile, "login", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                JsonObject member = r.store.find("members", "mobile", mobile);
                return login(r, member != null ? member : newMember(r, mobile, ""));
            }
        });
        // QQ/WeChat/Weibo: links the account to the logged-in member (the link screen), or logs in
        // the member it is linked to, making a member without a mobile (fill_mobile "1") if none is.
        s.route("member/login3", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String type = r.get("type");
                String openId = r.get("open_id");
                if (!LINK_TYPES.contains(type) || openId == null || openId.isEmpty()) {
                    return Req.fail("40210", "第三方账号信息不完整");
                }
                JsonObject linked = linked(r, type, openId);
                JsonObject me = r.member();
                if (me != null) {
                    if (linked != null && linked != me) {
                        return Req.fail("40211", "该账号已绑定其他会员");
                    }
                    links(me).addProperty(type, openId);
                    return login(r, me);
                }
                if (linked == null) {
                    linked = newMember(r, "", "");
                    linked.addProperty("nick", r.get("nick") == null ? "" : r.get("nick"));
                    linked.addProperty("avatar", r.get("avatar") == null ? "" : r.get("avatar"));
                    links(linked).addProperty(type, openId);
                }
                return login(r, linked);
            }
        });
        // After a third-party log-in: whether the mobile to bind already has an account.
        s.route("member/mobile2", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                if (!isMobile(r.get("mobile"))) {
                    return Req.fail("40201", "手机号格式不正确");
                }
                return Req.ok(Req.map("exists", r.store.find("members", "mobile", r.get("mobile")) == null ? "0" : "1"));
            }
        });
        // Binds a mobile after a third-party log-in. An existing account takes over the session's
        // links and is logged in; otherwise pwd sets the password of the mobile's new account.
        s.route("member/mobile3", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = r.get("mobile");
                if (!isMobile(mobile)) {
                    return Req.fail("40201", "手机号格式不正确");
                }
                JsonObject owner = r.store.find("members", "mobile", mobile);
                String pwd = r.get("pwd");
                if (owner == null && (pwd == null || pwd.isEmpty())) {
                    return Req.fail("40212", "请设置登录密码");
                }
                if (!useCode(r, mobile, "third_bind", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                JsonObject me = r.member();
                boolean third = me != null && empty(Store.text(me, "mobile"));
                if (owner != null) {
                    if (third) {
                        for (Map.Entry<String, JsonElement> link : links(me).entrySet()) {
                            links(owner).add(link.getKey(), link.getValue());
                        }
                        r.store.list("members").remove(me);
                    }
                    return login(r, owner);
                }
                JsonObject member = third ? me : newMember(r, mobile, pwd);
                member.addProperty("mobile", mobile);
                member.addProperty("pwd", pwd);
                return login(r, member);
            }
        });
        // Step 1 of changing the member's mobile: the code sent to the mobile now bound.
        s.route("member/mobile4", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject me = r.member();
                String old = r.get("mobile_old");
                if (old == null || !old.equals(Store.text(me, "mobile"))) {
                    return Req.fail("40207", "手机号与当前绑定的手机号不一致");
                }
                if (!useCode(r, old, "change_mobile_old", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                me.addProperty("mobile_checked", old);
                return Req.ok(null);
            }
        });
        // Register with a mobile, a code and a password (and a nick on member/reg); no log-in.
        StubServer.Handler reg = new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = r.get("mobile");
                if (!isMobile(mobile)) {
                    return Req.fail("40201", "手机号格式不正确");
                }
                if (r.store.find("members", "mobile", mobile) != null) {
                    return Req.fail("40204", "该手机号已注册");
                }
                if (empty(r.get("pwd"))) {
                    return Req.fail("40212", "请设置登录密码");
                }
                boolean withNick = r.path.equals("member/reg");
                if (!useCode(r, mobile, withNick ? "register2" : "register", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                JsonObject member = newMember(r, mobile, r.get("pwd"));
                if (withNick && !empty(r.get("nick"))) {
                    member.addProperty("nick", r.get("nick"));
                }
                return Req.ok(null);
            }
        };
        s.route("member/mobile_reg", StubServer.ANY, reg);
        s.route("member/reg", StubServer.ANY, reg);
        // A new password by SMS (type "2"): the code sent to the account's mobile.
        s.route("member/set_pwd", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                if (!"2".equals(r.get("type")) || empty(r.get("pwd"))) {
                    return Req.fail("40213", "请输入验证码和新密码");
                }
                JsonObject member = r.store.find("members", "mobile", r.get("mobile"));
                if (member == null) {
                    return Req.fail("40205", "该手机号未注册");
                }
                if (!useCode(r, r.get("mobile"), "find_pwd", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                member.addProperty("pwd", r.get("pwd"));
                return Req.ok(null);
            }
        });
        // Type "1" binds a first mobile; type "2" changes it after step 1 (member/mobile4).
        s.route("member/set_mobile", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject me = r.member();
                String mobile = r.get("mobile");
                boolean change = "2".equals(r.get("type"));
                if (!isMobile(mobile)) {
                    return Req.fail("40201", "手机号格式不正确");
                }
                if (change && (r.get("mobile_old") == null || !r.get("mobile_old").equals(Store.text(me, "mobile"))
                        || !r.get("mobile_old").equals(Store.text(me, "mobile_checked")))) {
                    return Req.fail("40214", "请先验证原绑定手机号");
                }
                JsonObject owner = r.store.find("members", "mobile", mobile);
                if (owner != null && owner != me) {
                    return Req.fail("40206", "该手机号已被其他账号使用");
                }
                if (!useCode(r, mobile, change ? "change_mobile_new" : "bind_mobile", r.get("code"))) {
                    return Req.fail("40202", "验证码错误或已失效");
                }
                me.addProperty("mobile", mobile);
                me.remove("mobile_checked");
                return Req.ok(null);
            }
        });
        s.route("member/set_nick", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String nick = r.get("nick");
                if (nick == null || !nick.matches("[\u4E00-\u9FA5_a-zA-Z0-9-]{1,30}")) {
                    return Req.fail("40215", "昵称格式错误");
                }
                r.member().addProperty("nick", nick);
                return Req.ok(null);
            }
        });
        // The avatar comes as a Base64 image file; it is stored under static/avatar/ and served.
        s.route("member/set_avatar", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) throws Exception {
                byte[] image;
                try {
                    image = Base64.getMimeDecoder().decode(r.get("avatar") == null ? "" : r.get("avatar"));
                } catch (IllegalArgumentException e) {
                    image = new byte[0];
                }
                boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
                boolean png = image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
                if (!jpeg && !png) {
                    return Req.fail("40216", "图片格式不正确");
                }
                JsonObject me = r.member();
                String name = "avatar/" + Store.text(me, "memberId") + (jpeg ? ".jpg" : ".png");
                File file = new File(StubServer.DIR, "static/" + name);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), image);
                // A new version in the URL, so that image caches load the new picture.
                String url = r.server.baseUrl + "static/" + name + "?v=" + System.currentTimeMillis();
                me.addProperty("avatar", url);
                return Req.ok(Req.map("avatar", url));
            }
        });
        s.route("member/get_profile", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject me = r.member();
                JsonObject links = links(me);
                return Req.ok(Req.map("profile", Req.map("id", Store.text(me, "memberId"), "nick", Store.text(me, "nick"),
                        "avatar", Store.text(me, "avatar"), "mobile", Store.text(me, "mobile"),
                        "bind", Req.map("qq", links.has("3") ? "1" : "0", "sinaWeibo", links.has("2") ? "1" : "0",
                                "wechat", links.has("1") ? "1" : "0"))));
            }
        });
        // Detaches the member from the session and revokes the passport.
        s.route("member/logout", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject me = r.member();
                if (me != null) {
                    me.addProperty("passport", "");
                }
                r.session.memberId = null;
                return Req.ok(null);
            }
        });
    }

    static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Sends a new code for (mobile, purpose) through the store and keeps when it expires; a new code
     * replaces the last one. Other areas with codes of their own may use this and useCode.
     */
    static void sendCode(Req r, String mobile, String purpose) {
        String key = mobile + "|" + purpose;
        JsonObject sms = r.store.find("sms", "key", key);
        if (sms == null) {
            sms = new JsonObject();
            sms.addProperty("key", key);
            r.store.list("sms").add(sms);
        }
        sms.addProperty("code", r.store.sendSms(mobile, purpose));
        sms.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 + VALID));
        sms.addProperty("used", "0");
    }

    /** Whether code is the last one sent for (mobile, purpose), unexpired and unused; a match uses it up. */
    static boolean useCode(Req r, String mobile, String purpose, String code) {
        JsonObject sms = r.store.find("sms", "key", mobile + "|" + purpose);
        if (sms == null || code == null || !code.equals(Store.text(sms, "code")) || "1".equals(Store.text(sms, "used"))
                || Long.parseLong(Store.text(sms, "expires")) < System.currentTimeMillis() / 1000) {
            return false;
        }
        sms.addProperty("used", "1");
        return true;
    }

    /** The member's third-party links, type to open_id (made empty when absent). */
    static JsonObject links(JsonObject member) {
        if (!member.has("links")) {
            member.add("links", new JsonObject());
        }
        return member.getAsJsonObject("links");
    }

    /** The member linked to (type, open_id), or null. */
    private static JsonObject linked(Req r, String type, String openId) {
        for (JsonObject m : r.store.all("members", null, null)) {
            if (m.has("links") && openId.equals(Store.text(m.getAsJsonObject("links"), type))) {
                return m;
            }
        }
        return null;
    }

    /** A new member with the next id; pwd is an md5 or "" for none, mobile "" for none yet. */
    static JsonObject newMember(Req r, String mobile, String pwd) {
        int last = 10000;
        for (JsonObject m : r.store.all("members", null, null)) {
            last = Math.max(last, Integer.parseInt(Store.text(m, "memberId")));
        }
        JsonObject member = new JsonObject();
        member.addProperty("memberId", String.valueOf(last + 1));
        member.addProperty("mobile", mobile);
        member.addProperty("pwd", pwd);
        member.addProperty("nick", mobile.isEmpty() ? "" : mobile.substring(0, 3) + "****" + mobile.substring(7));
        member.addProperty("avatar", "");
        member.addProperty("gender", "0");
        member.addProperty("balance", "0.00");
        member.addProperty("passport", "");
        r.store.list("members").add(member);
        return member;
    }

    /** Logs the session in as member and answers the member with a new passport. */
    static Map<String, Object> login(Req r, JsonObject member) {
        String passport = UUID.randomUUID().toString().replace("-", "");
        member.addProperty("passport", passport);
        r.session.memberId = Store.text(member, "memberId");
        String mobile = Store.text(member, "mobile");
        return Req.ok(Req.map("member", Req.map("memberId", r.session.memberId, "mobile", mobile,
                "passport", passport, "passport_timeout", "2592000", "set_pwd", empty(Store.text(member, "pwd")) ? "0" : "1",
                "fill_mobile", empty(mobile) ? "1" : "0")));
    }
}
