// Part of the stand-in for the app's backend, which cannot be had: vouchers and red packets.
// Vouchers ("quans") and red packets ("coupons") are stock in data.json, each with its secret code
// (a voucher also with a password) and member_id "" until a member redeems it; a code is redeemed
// once. A voucher is unusable once "used" is "1" or the date that opens its expired_txt has passed;
// a red packet once "is_used" is "1" or its "expired" date has passed.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CouponApi implements StubServer.Api {

    static final int PAGE_SIZE = 10;
    /** Fields of a voucher that the app reads (Quan); the code and password stay on the server. */
    static final String[] QUAN_FIELDS = { "id", "title", "val", "expired_txt", "info", "useType", "useType1", "movieOnly" };

    @Override
    public void register(StubServer s) {
        s.route("quan/mine", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> usable = quans(r, true);
                return Req.ok(Req.map("list", page(r, usable), "unavailable", String.valueOf(quans(r, false).size())));
            }
        });
        s.route("quan/unavaiable", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("list", page(r, quans(r, false))));
            }
        });
        // The vouchers that can go on the order "order_id": orders are the pay flow's, which refines
        // this; until then every usable voucher of the member.
        s.route("quan/list", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> usable = quans(r, true);
                return Req.ok(Req.map("list", page(usable, 0, usable.size()), "unavailable", "0"));
            }
        });
        s.route("quan/apply", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String code = r.get("code") == null ? "" : r.get("code").trim();
                if (code.isEmpty()) {
                    return Req.fail("40301", "请输入兑换码");
                }
                JsonObject quan = r.store.find("quans", "code", code);
                if (quan == null) {
                    return Req.fail("40302", "兑换码不存在");
                }
                if (!StubServer.md5(String.valueOf(Store.text(quan, "pwd"))).equalsIgnoreCase(String.valueOf(r.get("pwd")))) {
                    return Req.fail("40303", "兑换码或密码错误");
                }
                if (!"".equals(Store.text(quan, "member_id"))) {
                    return Req.fail("40304", "该兑换码已被使用");
                }
                if (!usable(quan, "expired_txt", "used")) {
                    return Req.fail("40305", "该兑换券已过期");
                }
                quan.addProperty("member_id", Store.text(r.member(), "memberId"));
                return Req.ok(null);
            }
        });
        s.route("coupon/available", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> usable = new ArrayList<JsonObject>();
                for (JsonObject c : r.store.all("coupons", "member_id", Store.text(r.member(), "memberId"))) {
                    if (usable(c, "expired", "is_used")) {
                        JsonObject out = c.deepCopy();
                        out.remove("pin");
                        String min = Store.text(c, "min_order_fee");
                        out.addProperty("txt0", min == null || Double.parseDouble(min) <= 0 ? "无门槛" : "满" + min + "元可用");
                        usable.add(out);
                    }
                }
                return Req.ok(Req.map("list", page(r, usable)));
            }
        });
        s.route("coupon/apply", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String pin = r.get("pin") == null ? "" : r.get("pin").trim();
                if (pin.isEmpty()) {
                    return Req.fail("40301", "请输入红包码");
                }
                JsonObject coupon = r.store.find("coupons", "pin", pin);
                if (coupon == null) {
                    return Req.fail("40302", "红包码不存在");
                }
                if (!"".equals(Store.text(coupon, "member_id"))) {
                    return Req.fail("40304", "该红包码已被使用");
                }
                if (!usable(coupon, "expired", "is_used")) {
                    return Req.fail("40305", "该红包已过期");
                }
                coupon.addProperty("member_id", Store.text(r.member(), "memberId"));
                return Req.ok(null);
            }
        });
    }

    /** Not used and not past the date (yyyy-MM-dd) that opens the text under dateKey. */
    static boolean usable(JsonObject o, String dateKey, String usedKey) {
        String date = String.valueOf(Store.text(o, dateKey));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return !"1".equals(Store.text(o, usedKey)) && date.substring(0, Math.min(10, date.length())).compareTo(today) >= 0;
    }

    /** The member's usable vouchers, or the used and expired ones, as the app's Quan rows. */
    static List<JsonObject> quans(Req r, boolean usable) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject q : r.store.all("quans", "member_id", Store.text(r.member(), "memberId"))) {
            if (usable(q, "expired_txt", "used") == usable) {
                JsonObject out = new JsonObject();
                for (String key : QUAN_FIELDS) {
                    out.add(key, q.get(key));
                }
                out.addProperty("pin", "密码 " + Store.text(q, "code"));
                found.add(out);
            }
        }
        return found;
    }

    /** The rows of the 1-based "page" field. */
    static JsonArray page(Req r, List<JsonObject> rows) {
        int page = Math.max(1, Integer.parseInt(r.get("page") == null ? "1" : r.get("page")));
        return page(rows, (page - 1) * PAGE_SIZE, PAGE_SIZE);
    }

    static JsonArray page(List<JsonObject> rows, int from, int size) {
        JsonArray out = new JsonArray();
        for (int i = from; i < rows.size() && i < from + size; i++) {
            out.add(rows.get(i));
        }
        return out;
    }
}
