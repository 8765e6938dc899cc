// Part of the stand-in for the app's backend, which cannot be had: movie cards, recharges and the balance.
// Cards are the "cards" records (password kept as typed; the app sends its md5), recharges the
// "recharges" made at run time, balance movements the "logs". The web pay page (static/pay.html)
// only shows the order, as no bank exists here; a recharge, ticket or deal order is paid only by the
// bank's notice to pay/confirm, which a test makes. Alipay and WeChat stay unpaid.
package stubserver;

import com.google.gson.JsonObject;

import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the member's card and balance routes from the shared Store. Card lists split on usable(),
 * meaning not expired and with balance or uses left. A card can be bound once refuseApply passes,
 * value cards of one mobile can be merged, and a card's password or mobile is changed with SMS
 * codes that useCode accepts only once. charge/pay and card/pay check the amount, then pay()
 * stores a recharge with status "0" and returns payment_info for the pay type. pay/confirm sets a
 * pay type "50" recharge to "99" and settle() credits it. Used codes, cards past mobile step one,
 * the order counter and the merchant key live in this instance.
 */
public class CardApi implements StubServer.Api {

    /** Count cards are recharged by min_num to max_num uses at a time; value cards by 500 at most. */
    static final int MIN_NUM = 1, MAX_NUM = 5;
    static final double MAX_FEE = 500;
    static final int PAGE = 10;

    /** SMS codes already used (mobile|purpose|code): each code works once. */
    private final Set<String> usedCodes = new HashSet<String>();
    /** Cards whose current mobile passed cardMobile1, the first step of changing it. */
    private final Set<String> mobileChecked = new HashSet<String>();
    private int lastOrder;
    private String merchantKey;

    @Override
    public void register(StubServer s) {
        s.route("card/mine2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<Object> usable = new ArrayList<Object>();
                int unc = 0;
                for (JsonObject card : r.store.all("cards", "member_id", memberId(r))) {
                    if (usable(card)) {
                        usable.add(row(card));
                    } else {
                        unc++;
                    }
                }
                return Req.ok(Req.map("unc", String.valueOf(unc), "list", page(usable, r.get("page"))));
            }
        });
        s.route("card/unavaiable2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<Object> unusable = new ArrayList<Object>();
                for (JsonObject card : r.store.all("cards", "member_id", memberId(r))) {
                    if (!usable(card)) {
                        unusable.add(row(card));
                    }
                }
                return Req.ok(Req.map("list", page(unusable, r.get("page"))));
            }
        });
        s.route("card/get2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                if (card == null) {
                    return Req.fail("41001", "观影通不存在");
                }
                return Req.ok(Req.map("card_id", Store.text(card, "card_id"), "card_no", Store.text(card, "card_no"),
                        "mobile", Store.text(card, "card_mobile"), "val", Store.text(card, "val"),
                        "bal", Store.text(card, "balance"), "unit", Store.text(card, "unit"),
                        "coupon_val", Store.text(card, "coupon_val"), "unit_val", Store.text(card, "unit_val"),
                        "coupon_num", Store.text(card, "coupon_num"), "unit_num", Store.text(card, "unit_num")));
            }
        });
        s.route("card/validate", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String refused = refuseApply(r);
                return refused == null ? Req.ok(null) : Req.fail("41002", refused);
            }
        });
        // Binds the card to the member; the member's mobile becomes the card's when it has none.
        s.route("card/apply", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String refused = refuseApply(r);
                if (refused != null) {
                    return Req.fail("41002", refused);
                }
                JsonObject card = r.store.find("cards", "card_no", r.get("card_no"));
                card.addProperty("member_id", memberId(r));
                if (isEmpty(Store.text(card, "card_mobile")) && !isEmpty(r.get("mobile"))) {
                    card.addProperty("card_mobile", r.get("mobile"));
                }
                return Req.ok(null);
            }
        });
        // Merges the value cards card_ids[] (or card_ids) of the same mobile into card_id.
        s.route("card/merge", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject main = mine(r, r.get("card_id"));
                List<String> ids = new ArrayList<String>(r.list("card_ids[]"));
                ids.addAll(r.list("card_ids"));
                if (main == null || !usable(main) || !"0".equals(Store.text(main, "card_type")) || ids.isEmpty()) {
                    return Req.fail("41003", "请选择可合并的主卡和副卡");
                }
                List<JsonObject> others = new ArrayList<JsonObject>();
                for (String id : new HashSet<String>(ids)) {
                    JsonObject card = mine(r, id);
                    if (card == null || card == main || !usable(card) || !"0".equals(Store.text(card, "card_type"))
                            || !Store.text(main, "card_mobile").equals(Store.text(card, "card_mobile"))) {
                        return Req.fail("41003", "只能合并同一手机号的储值卡");
                    }
                    others.add(card);
                }
                double sum = money(main, "balance");
                for (JsonObject card : others) {
                    sum += money(card, "balance");
                    card.addProperty("balance", "0.00");
                    card.addProperty("member_id", "");
                }
                main.addProperty("balance", fee(sum));
                return Req.ok(null);
            }
        });
        s.route("card/pwdcode", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                if (card == null || isEmpty(Store.text(card, "card_mobile"))) {
                    return Req.fail("41004", "请先为此卡绑定手机");
                }
                r.store.sendSms(Store.text(card, "card_mobile"), "card_pwd");
                return Req.ok(null);
            }
        });
        // The new password comes as typed (6 digits), checked with the code sent to the card's mobile.
        s.route("card/pwd2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                if (card == null || !useCode(r, Store.text(card, "card_mobile"), "card_pwd", r.get("code"))) {
                    return Req.fail("41005", "验证码错误");
                }
                if (r.get("new") == null || !r.get("new").matches("\\d{6}")) {
                    return Req.fail("41006", "输入6位纯数字");
                }
                card.addProperty("password", r.get("new"));
                return Req.ok(null);
            }
        });
        s.route("card/bind_mobile", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                String refused = card == null ? "观影通不存在" : !pwdOk(card, r.get("pwd")) ? "卡密码错误"
                        : !isEmpty(Store.text(card, "card_mobile")) ? "此卡已绑定手机" : !mobile(r.get("mobile")) ? "请输入正确的手机格式" : null;
                if (refused != null) {
                    return Req.fail("41007", refused);
                }
                card.addProperty("card_mobile", r.get("mobile"));
                return done("绑定成功");
            }
        });
        s.route("card/chgmobile", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                String refused = card == null || !Store.text(card, "card_mobile").equals(r.get("old_mobile")) ? "原手机号不正确"
                        : !pwdOk(card, r.get("pwd")) ? "卡密码错误" : !mobile(r.get("new_mobile")) ? "请输入正确的手机格式" : null;
                if (refused != null) {
                    return Req.fail("41007", refused);
                }
                card.addProperty("card_mobile", r.get("new_mobile"));
                return done("修改成功");
            }
        });
        // Step 1 sends a code to the card's current mobile, step 2 to the new one.
        s.route("card/mobile_code", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                boolean first = "1".equals(r.get("step"));
                if (card == null || (first && !Store.text(card, "card_mobile").equals(r.get("mobile"))) || !mobile(r.get("mobile"))) {
                    return Req.fail("41008", "手机号不正确");
                }
                r.store.sendSms(r.get("mobile"), first ? "card_mobile1" : "card_mobile2");
                return Req.ok(null);
            }
        });
        s.route("card/mobile1", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                if (card == null || !Store.text(card, "card_mobile").equals(r.get("mobile"))
                        || !useCode(r, r.get("mobile"), "card_mobile1", r.get("code"))) {
                    return Req.fail("41005", "验证码错误");
                }
                mobileChecked.add(Store.text(card, "card_id"));
                return Req.ok(null);
            }
        });
        s.route("card/mobile2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject card = mine(r, r.get("card_id"));
                if (card == null || !mobileChecked.contains(Store.text(card, "card_id"))
                        || !useCode(r, r.get("mobile"), "card_mobile2", r.get("code"))) {
                    return Req.fail("41005", "验证码错误");
                }
                mobileChecked.remove(Store.text(card, "card_id"));
                card.addProperty("card_mobile", r.get("mobile"));
                return Req.ok(null);
            }
        });
        s.route("card/options", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("options", r.store.list("paytypes"), "min_num", String.valueOf(MIN_NUM),
                        "max_num", String.valueOf(MAX_NUM)));
            }
        });
        s.route("charge/options", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("options", r.store.list("charge_options")));
            }
        });
        s.route("charge/options2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("paytype", r.store.list("paytypes")));
            }
        });
        // A balance top-up of option_fee (option_id 100000: an amount the user typed).
        s.route("charge/pay", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) throws Exception {
                double fee = parse(r.get("option_fee"));
                if (!(fee > 0 && fee <= MAX_FEE)) {
                    return Req.fail("41009", "单笔充值金额不超过500元");
                }
                return pay(r, "", fee, 0, "账户充值");
            }
        });
        // A card recharge: value cards by option_fee, count cards by cn uses of coupon_val each.
        s.route("card/pay", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) throws Exception {
                JsonObject card = mine(r, r.get("card_id"));
                double fee = parse(r.get("option_fee"));
                int cn = r.get("cn") == null ? 0 : (int) parse(r.get("cn"));
                boolean count = card != null && "1".equals(Store.text(card, "card_type"));
                if (card == null || (count ? cn < MIN_NUM || cn > MAX_NUM || fee != cn * money(card, "coupon_val")
                        : cn != 0 || !(fee > 0 && fee <= MAX_FEE))) {
                    return Req.fail("41009", count ? "每次最多可购买" + MAX_NUM + "次" : "单笔充值金额不超过500元");
                }
                return pay(r, Store.text(card, "card_id"), fee, cn, "观影通充值");
            }
        });
        s.route("card/st", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return status(r, true);
            }
        });
        s.route("charge/st", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return status(r, false);
            }
        });
        // The bank's notice that the web pay page's order was paid (only a test sends it; no bank
        // exists here): the page's query (order_id, signed by this server when it made the page's
        // address) comes back; the recharge is paid once and its money goes where it belongs.
        s.route("pay/confirm", StubServer.NONE, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = r.store.find("recharges", "order_id", r.get("order_id"));
                JsonObject ticketOrDeal = r.store.find("orders", "id", r.get("order_id"));
                if (order == null && ticketOrDeal != null) {
                    // a ticket order (gtype 0) or a deal order (gtype 1) paid on the same page
                    if ("1".equals(Store.text(ticketOrDeal, "gtype")) && "0".equals(Store.text(ticketOrDeal, "status"))) {
                        TuanApi.settle(r.store, ticketOrDeal);
                    } else if (!"0".equals(Store.text(ticketOrDeal, "gtype")) || !OrderApi.settle(r.store, r.get("order_id"))) {
                        return Req.fail("40513", "订单已失效或已支付");
                    }
                    return Req.ok(null);
                }
                if (order == null || !"50".equals(Store.text(order, "pay_type"))) {
                    return Req.fail("41010", "订单不存在");
                }
                if (!"99".equals(Store.text(order, "status"))) {
                    order.addProperty("status", "99");
                    settle(r.store, order);
                }
                return Req.ok(Req.map("status", "99"));
            }
        });
        s.route("member/get_balance", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                int cards = 0;
                for (JsonObject card : r.store.all("cards", "member_id", memberId(r))) {
                    cards += usable(card) ? 1 : 0;
                }
                return Req.ok(Req.map("balance", Req.map("rmb", fee(money(r.member(), "balance")),
                        "card_num", String.valueOf(cards))));
            }
        });
        s.route("charge/logs", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<Object> logs = new ArrayList<Object>();
                for (JsonObject log : r.store.all("logs", "member_id", memberId(r))) {
                    logs.add(0, Req.map("title", Store.text(log, "title"), "fee", Store.text(log, "fee"),
                            "time", Store.text(log, "time"), "order_no", Store.text(log, "order_no")));
                }
                return Req.ok(Req.map("list", page(logs, r.get("page"))));
            }
        });
    }

    /** A balance movement of the member (fee as a positive amount), newest shown first by charge/logs. */
    static void log(Store store, String memberId, String title, double fee, String orderNo) {
        JsonObject log = new JsonObject();
        log.addProperty("member_id", memberId);
        log.addProperty("title", title);
        log.addProperty("fee", fee(fee));
        log.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        log.addProperty("order_no", orderNo);
        store.list("logs").add(log);
    }

    /** Makes an unpaid recharge and the payment_info its pay type needs. */
    private Map<String, Object> pay(Req r, String cardId, double fee, int cn, String subject) throws Exception {
        String type = r.get("pay_type");
        if (r.store.find("paytypes", "type", type) == null) {
            return Req.fail("41011", "请选择支付方式");
        }
        JsonObject order = new JsonObject();
        String orderId = "R" + System.currentTimeMillis() + (++lastOrder);
        order.addProperty("order_id", orderId);
        order.addProperty("member_id", memberId(r));
        order.addProperty("card_id", cardId);
        order.addProperty("fee", fee(fee));
        order.addProperty("cn", String.valueOf(cn));
        order.addProperty("pay_type", type);
        order.addProperty("status", "0");
        r.store.list("recharges").add(order);
        Map<String, Object> info = Req.map("order_id", orderId, "total_fee", fee(fee));
        if (type.equals("2")) {
            if (merchantKey == null) {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(1024);
                merchantKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());
            }
            info.putAll(Req.map("partner", "filmfly", "seller_id", "filmfly", "out_trade_no", orderId, "subject", subject,
                    "body", subject, "notify_url", r.server.baseUrl + "pay/confirm", "private_key", merchantKey));
        } else if (type.equals("3")) {
            info.putAll(Req.map("appid", "filmfly", "partnerid", "filmfly", "prepayid", orderId, "noncestr", r.get("noncestr"),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "pack", "Sign=WXPay", "sign", ""));
        } else {
            Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
            query.put("app_key", single(r.server.appKey));
            query.put("order_id", single(orderId));
            query.put("fee", single(fee(fee)));
            query.put("noncestr", single(r.get("noncestr")));
            String url = r.server.baseUrl + "static/pay.html?app_key=" + r.server.appKey + "&order_id=" + orderId
                    + "&fee=" + fee(fee) + "&noncestr=" + r.get("noncestr") + "&sign1=" + r.server.sign1(query, false);
            info.put("data", Req.map("url", url));
        }
        return Req.ok(Req.map("payment_info", info));
    }

    /** Status of the member's recharge: "0" unpaid, "99" paid. */
    private static Map<String, Object> status(Req r, boolean card) {
        JsonObject order = r.store.find("recharges", "order_id", r.get("order_id"));
        if (order == null || !memberId(r).equals(Store.text(order, "member_id"))
                || card == Store.text(order, "card_id").isEmpty()) {
            return Req.fail("41010", "订单不存在");
        }
        return Req.ok(Req.map("status", Store.text(order, "status")));
    }

    /** A paid recharge: the card gets the money or the uses, or the member's balance the money and a log. */
    private static void settle(Store store, JsonObject order) {
        String cardId = Store.text(order, "card_id");
        double fee = money(order, "fee");
        if (cardId.isEmpty()) {
            JsonObject member = store.member(Store.text(order, "member_id"));
            member.addProperty("balance", fee(money(member, "balance") + fee));
            log(store, Store.text(member, "memberId"), "账户充值", fee, Store.text(order, "order_id"));
            return;
        }
        JsonObject card = store.find("cards", "card_id", cardId);
        if ("1".equals(Store.text(card, "card_type"))) {
            card.addProperty("coupon_num", String.valueOf((int) money(card, "coupon_num") + (int) money(order, "cn")));
        } else {
            card.addProperty("balance", fee(money(card, "balance") + fee));
        }
    }

    /** Why card_no with card_pwd_md5 cannot be bound, or null when it can. */
    private static String refuseApply(Req r) {
        JsonObject card = r.store.find("cards", "card_no", r.get("card_no"));
        if (card == null) {
            return "卡号不存在";
        }
        if (!pwdOk(card, r.get("card_pwd_md5"))) {
            return "卡密码错误";
        }
        if (!isEmpty(Store.text(card, "member_id"))) {
            return "此卡已被绑定";
        }
        return expired(card) ? "此卡已过期" : null;
    }

    private boolean useCode(Req r, String mobile, String purpose, String code) {
        String sent = mobile == null ? null : r.store.smsCode(mobile, purpose);
        return sent != null && sent.equals(code) && usedCodes.add(mobile + "|" + purpose + "|" + code);
    }

    private static String memberId(Req r) {
        return Store.text(r.member(), "memberId");
    }

    /** The member's own card, or null. */
    private static JsonObject mine(Req r, String cardId) {
        JsonObject card = cardId == null ? null : r.store.find("cards", "card_id", cardId);
        return card != null && memberId(r).equals(Store.text(card, "member_id")) ? card : null;
    }

    private static boolean pwdOk(JsonObject card, String md5) {
        return md5 != null && StubServer.md5(Store.text(card, "password")).equalsIgnoreCase(md5);
    }

    /** Past the date that expired_txt starts with (yyyy-MM-dd). */
    static boolean expired(JsonObject card) {
        String txt = Store.text(card, "expired_txt");
        return txt.substring(0, 10).compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
    }

    /** Not expired and not used up. */
    static boolean usable(JsonObject card) {
        return !expired(card) && money(card, "1".equals(Store.text(card, "card_type")) ? "coupon_num" : "balance") > 0;
    }

    /** A card as the card lists show it. */
    private static Map<String, Object> row(JsonObject card) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String key : new String[] { "card_id", "card_no", "card_name", "card_type", "card_mobile", "balance", "unit",
                "unit_num", "unit_val", "coupon_num", "coupon_val", "expired_txt" }) {
            row.put(key, Store.text(card, key));
        }
        return row;
    }

    private static List<Object> page(List<Object> all, String page) {
        int from = (Math.max(1, (int) parse(page)) - 1) * PAGE;
        return new ArrayList<Object>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
    }

    private static double money(JsonObject o, String key) {
        return parse(Store.text(o, key));
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String fee(double fee) {
        return String.format("%.2f", fee);
    }

    private static boolean mobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Success with its own message (the app shows it). */
    private static Map<String, Object> done(String message) {
        Map<String, Object> answer = Req.ok(null);
        answer.put("ret_message", message);
        return answer;
    }

    private static List<String> single(String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }
}
