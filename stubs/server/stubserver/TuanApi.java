// Part of the stand-in for the app's backend, which cannot be had: group-buy deals and their orders.
// Deals are the "tuans" records (sold at their cinema_ids, stock left in "stock", at most "sku" in one
// order); a deal order is an "orders" record with gtype "1": status "0" unpaid, "1" paid with its
// codes ("pins"). The member's balance and value cards pay for real; Alipay, WeChat and the web pay
// page leave the order unpaid here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Keeps group-buy deals and their orders in the shared Store, on top of the StubServer routes.
 * tuan/get and tuan/order build their pages with deal(), which puts the chosen cinema first.
 * tuan/create adds an unpaid order with an id from the per-instance lastOrder counter; an order
 * totalling VERIFY_FROM or more starts with verified "0", so tuan/pay then needs the code that
 * tuan/verif sent. tuan/pay takes the value card first and the balance second. When nothing is
 * left it calls settle(), which lowers the card, balance and stock and adds one pin per copy;
 * otherwise it returns paymentInfo() for the rest and leaves the order unpaid.
 */
public class TuanApi implements StubServer.Api {

    /** An order of this total or more asks for an SMS code (tuan/verif) before it is paid. */
    static final double VERIFY_FROM = 100;

    private int lastOrder = 1000;
    private String merchantKey;

    @Override
    public void register(StubServer s) {
        // A deal as sold at cinema_id (its first cinema when it is not sold there), or the deal
        // behind the member's order order_id.
        s.route("tuan/get", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String cinemaId = r.get("cinema_id");
                JsonObject tuan = r.store.find("tuans", "id", r.get("id"));
                if (r.get("order_id") != null) {
                    JsonObject order = r.member() == null ? null : order(r, r.get("order_id"));
                    tuan = order == null ? null : r.store.find("tuans", "id", Store.text(order, "tuan_id"));
                    cinemaId = order == null ? null : Store.text(order, "cinema_id");
                }
                if (tuan == null) {
                    return Req.fail("43001", "团购不存在");
                }
                if (!soldAt(tuan, cinemaId)) {
                    cinemaId = tuan.getAsJsonArray("cinema_ids").get(0).getAsString();
                }
                Map<String, Object> data = deal(r.store, tuan, cinemaId);
                for (String key : new String[] { "id", "title", "cover", "logo", "price_sell", "price_standard", "info",
                        "refund1", "refund2", "sold_info", "expired", "tips", "minimum" }) {
                    data.put(key, Store.text(tuan, key));
                }
                data.put("sku", String.valueOf(Math.min(number(tuan, "sku"), number(tuan, "stock"))));
                List<Object> other = new ArrayList<Object>();
                for (JsonObject o : r.store.all("tuans", null, null)) {
                    if (o != tuan && soldAt(o, cinemaId)) {
                        other.add(Req.map("id", Store.text(o, "id"), "title", Store.text(o, "title"), "price_sell",
                                Store.text(o, "price_sell"), "price_standard", Store.text(o, "price_standard"),
                                "sold_info", Store.text(o, "sold_info"), "logo", Store.text(o, "logo")));
                    }
                }
                data.put("other", other);
                return Req.ok(data);
            }
        });
        // An unpaid order of amount copies (minimum to sku, no more than the stock) for mobile.
        s.route("tuan/create", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject tuan = r.store.find("tuans", "id", r.get("id"));
                if (tuan == null || !soldAt(tuan, r.get("cinema_id"))) {
                    return Req.fail("43001", "团购不存在");
                }
                if (!MemberApi.isMobile(r.get("mobile"))) {
                    return Req.fail("43002", "请输入正确的手机格式");
                }
                int amount = r.get("amount") != null && r.get("amount").matches("\\d{1,4}") ? Integer.parseInt(r.get("amount")) : 0;
                String refused = amount < number(tuan, "minimum") ? "最少购买" + number(tuan, "minimum") + "份"
                        : amount > number(tuan, "sku") ? "{" + Store.text(tuan, "title") + "}最多只能购买" + number(tuan, "sku") + "份"
                        : amount > number(tuan, "stock") ? "库存不足，仅剩" + number(tuan, "stock") + "份" : null;
                if (refused != null) {
                    return Req.fail("43003", refused);
                }
                JsonObject order = new JsonObject();
                order.addProperty("id", "T" + (++lastOrder));
                order.addProperty("gtype", "1");
                order.addProperty("member_id", Store.text(r.member(), "memberId"));
                order.addProperty("tuan_id", Store.text(tuan, "id"));
                order.addProperty("cinema_id", r.get("cinema_id"));
                order.addProperty("mobile", r.get("mobile"));
                order.addProperty("amount", String.valueOf(amount));
                order.addProperty("total_fee", fee(amount * money(tuan, "price_sell")));
                order.addProperty("title", Store.text(tuan, "title"));
                order.addProperty("intro", "团购券" + amount + "份");
                order.addProperty("logo", Store.text(tuan, "logo"));
                order.addProperty("expired_txt", Store.text(tuan, "expired"));
                order.addProperty("out_trade_no", "TG" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + lastOrder);
                order.addProperty("created", String.valueOf(System.currentTimeMillis() / 1000));
                order.addProperty("verified", money(order, "total_fee") < VERIFY_FROM ? "1" : "0");
                order.addProperty("status", "0");
                order.add("pins", new JsonArray());
                r.store.list("orders").add(order);
                return Req.ok(Req.map("order", brief(order)));
            }
        });
        s.route("tuan/option", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = unpaid(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("43004", "订单不存在或已支付");
                }
                List<Object> cards = new ArrayList<Object>();
                for (JsonObject card : r.store.all("cards", "member_id", memberId(r))) {
                    if (CardApi.usable(card) && "0".equals(Store.text(card, "card_type"))) {
                        cards.add(copy(card, "card_id", "card_no", "card_name", "card_type", "card_mobile", "balance",
                                "unit", "expired_txt"));
                    }
                }
                List<Object> pays = new ArrayList<Object>();
                for (JsonObject pay : r.store.all("paytypes", null, null)) {
                    Map<String, Object> row = copy(pay, "type", "title", "icon");
                    row.put("cat", "0");
                    pays.add(row);
                }
                return Req.ok(Req.map("verified", Store.text(order, "verified"), "order", brief(order),
                        "balance", Req.map("rmb", fee(money(r.member(), "balance")), "icon", ""),
                        "cArr", cards, "thirdPays", pays));
            }
        });
        // The SMS code that tuan/pay asks for on a large order, sent to the member's mobile.
        s.route("tuan/verif", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = Store.text(r.member(), "mobile");
                if (!MemberApi.isMobile(mobile)) {
                    return Req.fail("43005", "请先绑定手机");
                }
                MemberApi.sendCode(r, mobile, "tuan_pay");
                return Req.ok(Req.map("msg", "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7),
                        "life", String.valueOf(MemberApi.LIFE)));
            }
        });
        // Pays with the value card cardId first, then the balance; what is left goes to payType.
        s.route("tuan/pay", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) throws Exception {
                JsonObject order = unpaid(r, r.get("orderId"));
                if (order == null) {
                    return Req.fail("43004", "订单不存在或已支付");
                }
                if ("0".equals(Store.text(order, "verified"))) {
                    if (!MemberApi.useCode(r, Store.text(r.member(), "mobile"), "tuan_pay", r.get("veriCode"))) {
                        return Req.fail("43006", "验证码错误");
                    }
                    order.addProperty("verified", "1");
                }
                double total = money(order, "total_fee"), byCard = 0, byBalance = 0;
                String cardId = r.get("cardId") == null ? "0" : r.get("cardId");
                if (!cardId.equals("0")) {
                    JsonObject card = r.store.find("cards", "card_id", cardId);
                    if (card == null || !memberId(r).equals(Store.text(card, "member_id")) || !CardApi.usable(card)
                            || !"0".equals(Store.text(card, "card_type"))) {
                        return Req.fail("43007", "该观影通不可用");
                    }
                    byCard = Math.min(money(card, "balance"), total);
                }
                if ("1".equals(r.get("useBalance"))) {
                    byBalance = total - byCard;
                    if (money(r.member(), "balance") < byBalance) {
                        return Req.fail("43008", "余额不足");
                    }
                }
                double rest = total - byCard - byBalance;
                String type = r.get("payType");
                if (rest >= 0.005 && r.store.find("paytypes", "type", type) == null) {
                    return Req.fail("43009", "请选择支付方式");
                }
                order.addProperty("pay_card_id", cardId);
                order.addProperty("pay_card_fee", fee(byCard));
                order.addProperty("pay_balance_fee", fee(byBalance));
                if (rest < 0.005) {
                    settle(r.store, order);
                    return Req.ok(Req.map("verified", "1", "need_payment", "0"));
                }
                order.addProperty("pay_type", type);
                return Req.ok(Req.map("verified", "1", "need_payment", "1", "payment_info", paymentInfo(r, order, type, rest)));
            }
        });
        s.route("tuan/order", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = order(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("43004", "订单不存在");
                }
                JsonObject tuan = r.store.find("tuans", "id", Store.text(order, "tuan_id"));
                JsonObject cinema = r.store.find("cinemas", "cinema_id", Store.text(order, "cinema_id"));
                boolean paid = "1".equals(Store.text(order, "status"));
                Map<String, Object> data = deal(r.store, tuan, Store.text(order, "cinema_id"));
                data.putAll(Req.map("title", Store.text(order, "title"), "logo", Store.text(order, "logo"),
                        "cinema_name", Store.text(cinema, "name"), "expired", Store.text(order, "expired_txt"),
                        "amount", Store.text(order, "amount"), "out_trade_no", Store.text(order, "out_trade_no"),
                        "app_service_number", Store.text(cinema, "tel"), "status", Store.text(order, "status"),
                        "status_txt", paid ? "申请退款" : "待付款", "pins", order.get("pins")));
                return Req.ok(data);
            }
        });
    }

    /**
     * A deal order paid in full: the card and the balance give what tuan/pay took from them, the
     * stock goes down, and each copy gets its code. Whoever confirms a third-party payment of a
     * deal order settles it here as well.
     */
    static void settle(Store store, JsonObject order) {
        JsonObject card = store.find("cards", "card_id", Store.text(order, "pay_card_id"));
        if (card != null) {
            card.addProperty("balance", fee(money(card, "balance") - money(order, "pay_card_fee")));
        }
        double byBalance = money(order, "pay_balance_fee");
        if (byBalance > 0) {
            JsonObject member = store.member(Store.text(order, "member_id"));
            member.addProperty("balance", fee(money(member, "balance") - byBalance));
            CardApi.log(store, Store.text(member, "memberId"), "团购支付", -byBalance, Store.text(order, "out_trade_no"));
        }
        JsonObject tuan = store.find("tuans", "id", Store.text(order, "tuan_id"));
        int amount = number(order, "amount");
        tuan.addProperty("stock", String.valueOf(number(tuan, "stock") - amount));
        tuan.addProperty("sold_info", "已售" + (Integer.parseInt(Store.text(tuan, "sold_info").replaceAll("\\D", "")) + amount));
        order.addProperty("status", "1");
        MineApi.message(store, Store.text(order, "member_id"), "团购成功", "《" + Store.text(order, "title") + "》"
                + amount + "份，请到订单中查看团购券。", "order", null);
        JsonArray pins = order.getAsJsonArray("pins");
        Random random = new SecureRandom();
        for (int i = 0; i < amount; i++) {
            JsonObject pin = new JsonObject();
            pin.addProperty("id", Store.text(order, "id") + "-" + (i + 1));
            pin.addProperty("pin", String.format("%04d %04d", random.nextInt(10000), random.nextInt(10000)));
            pin.addProperty("st", "1");
            pin.addProperty("status_txt", "未消费");
            pin.addProperty("t", "");
            pins.add(pin);
        }
    }

    /** What the deal page and the order page both show: packages, upgrades, details, cinemas (cinemaId first). */
    private static Map<String, Object> deal(Store store, JsonObject tuan, String cinemaId) {
        List<Object> cinemas = new ArrayList<Object>();
        for (JsonElement id : tuan.getAsJsonArray("cinema_ids")) {
            JsonObject cinema = store.find("cinemas", "cinema_id", id.getAsString());
            cinemas.add(id.getAsString().equals(cinemaId) ? 0 : cinemas.size(),
                    copy(cinema, "id", "cinema_id", "name", "addr", "tel", "lat", "lng"));
        }
        return Req.map("cinema_id", cinemaId, "packages", tuan.get("packages"), "upgrade", tuan.get("upgrade"),
                "details", tuan.get("details"), "cinemas", cinemas);
    }

    /** The third-party request for the rest of a deal order; nothing here ever reports it paid. */
    private Map<String, Object> paymentInfo(Req r, JsonObject order, String type, double rest) throws Exception {
        String orderId = Store.text(order, "id");
        Map<String, Object> info = Req.map("order_id", orderId, "total_fee", fee(rest));
        if (type.equals("2")) {
            if (merchantKey == null) {
                // Unlike Alipay, where private_key would be the key issued to a merchant, this
                // stub makes a random 1024-bit RSA key on first use and keeps it in merchantKey
                // for the life of this TuanApi, so nothing signed with it can pass Alipay's
                // checks.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(1024);
                merchantKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());
            }
            info.putAll(Req.map("partner", "filmfly", "seller_id", "filmfly", "out_trade_no", Store.text(order, "out_trade_no"),
                    "subject", Store.text(order, "title"), "body", Store.text(order, "intro"),
                    "notify_url", r.server.baseUrl + "pay/confirm", "private_key", merchantKey));
        } else if (type.equals("3")) {
            // WeChat Pay expects a signature over these fields and a prepayid that WeChat issued;
            // this stub sends sign as an empty string and uses the order id as prepayid.
            info.putAll(Req.map("appid", "filmfly", "partnerid", "filmfly", "prepayid", orderId, "noncestr", r.get("noncestr"),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "pack", "Sign=WXPay", "sign", ""));
        } else {
            Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
            query.put("app_key", single(r.server.appKey));
            query.put("order_id", single(orderId));
            query.put("fee", single(fee(rest)));
            query.put("noncestr", single(r.get("noncestr")));
            info.put("data", Req.map("url", r.server.baseUrl + "static/pay.html?app_key=" + r.server.appKey + "&order_id="
                    + orderId + "&fee=" + fee(rest) + "&noncestr=" + r.get("noncestr") + "&sign1=" + r.server.sign1(query, false)));
        }
        return info;
    }

    /** The member's own deal order, or null. */
    private static JsonObject order(Req r, String orderId) {
        JsonObject order = orderId == null ? null : r.store.find("orders", "id", orderId);
        return order != null && "1".equals(Store.text(order, "gtype")) && memberId(r).equals(Store.text(order, "member_id"))
                ? order : null;
    }

    private static JsonObject unpaid(Req r, String orderId) {
        JsonObject order = order(r, orderId);
        return order != null && "0".equals(Store.text(order, "status")) ? order : null;
    }

    private static boolean soldAt(JsonObject tuan, String cinemaId) {
        for (JsonElement id : tuan.getAsJsonArray("cinema_ids")) {
            if (id.getAsString().equals(cinemaId)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> brief(JsonObject order) {
        return Req.map("id", Store.text(order, "id"), "total_fee", Store.text(order, "total_fee"));
    }

    private static Map<String, Object> copy(JsonObject o, String... keys) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            row.put(key, Store.text(o, key));
        }
        return row;
    }

    private static String memberId(Req r) {
        return Store.text(r.member(), "memberId");
    }

    private static int number(JsonObject o, String key) {
        return Integer.parseInt(Store.text(o, key));
    }

    private static double money(JsonObject o, String key) {
        return Double.parseDouble(Store.text(o, key));
    }

    private static String fee(double fee) {
        return String.format("%.2f", fee);
    }

    private static List<String> single(String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }
}
