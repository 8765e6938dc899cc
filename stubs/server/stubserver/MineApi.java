// Part of the stand-in for the app's backend, which cannot be had: the member's orders, refunds, messages and lists.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MineApi implements StubServer.Api {

    /** A ticket can be refunded until this many seconds before its show (what the pay page tells: 开场前2小时). */
    static final long REFUND_CLOSES = 2 * 3600;
    static final String[][] REASONS = {{"1", "行程有变"}, {"2", "买错场次"}, {"3", "影院原因"}, {"4", "其他原因"}};

    @Override
    public void register(StubServer s) {
        seedDates(s.store());
        // The member's orders, tickets and group-buys, newest first (orders are added in time order).
        StubServer.Handler orders = new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                OrderApi.expire(r.store);
                for (JsonObject order : r.store.all("orders", "member_id", r.session.memberId)) {
                    if (!order.has("deleted")) {
                        list.add(0, row(r.store, order));
                    }
                }
                return Req.ok(Req.map("list", ArticleApi.page(list, r.get("page"))));
            }
        };
        s.route("order/all1", StubServer.MEMBER, orders);
        s.route("order/all", StubServer.MEMBER, orders);
        // Deleting hides a finished order (failed, refunded, cancelled: can_del "1") from the list.
        s.route("order/del", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                OrderApi.expire(r.store);
                JsonObject order = own(r);
                if (order == null || order.has("deleted")) {
                    return Req.fail("40601", "订单不存在");
                }
                if (!"1".equals(Store.text(row(r.store, order), "can_del"))) {
                    return Req.fail("40602", "该订单不能删除");
                }
                order.addProperty("deleted", "1");
                return Req.ok(null);
            }
        });
        s.route("refund/pre", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r);
                String refused = refusal(order, "0");
                if (refused != null) {
                    return Req.fail("40611", refused);
                }
                return Req.ok(preview(order, money(order)));
            }
        });
        s.route("refund1/pre", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r);
                String refused = refusal(order, "1");
                if (refused != null) {
                    return Req.fail("40611", refused);
                }
                Map<String, Object> preview = preview(order, pinFee(order));
                preview.put("pins", order.get("pins"));
                return Req.ok(preview);
            }
        });
        // A refund is done at once: the money goes back to the balance (or its card part to the card), the
        // vouchers and red packet used become usable again, the seats are free, and a message tells of it.
        s.route("refund/apply", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r);
                boolean pins = r.get("pin_id") != null;
                String refused = refusal(order, pins ? "1" : "0");
                if (refused != null) {
                    return Req.fail("40611", refused);
                }
                List<String> reasons = new ArrayList<String>();
                List<String> ids = Arrays.asList(String.valueOf(r.get("reason_id")).split(","));
                for (String[] reason : REASONS) {
                    if (ids.contains(reason[0])) {
                        reasons.add(reason[1]);
                    }
                }
                if (reasons.isEmpty()) {
                    return Req.fail("40612", "请选择退款原因");
                }
                String method = r.get("method_id");
                boolean offered = false;
                for (Object way : methods(order)) {
                    offered |= ((Map<?, ?>) way).get("id").equals(method);
                }
                if (!offered) {
                    return Req.fail("40613", "请选择一个退款方式");
                }
                long back;
                if (pins) {
                    back = refundPins(order, r.get("pin_id"));
                    if (back < 0) {
                        return Req.fail("40614", "所选券码不能退款");
                    }
                } else {
                    back = refundTicket(r.store, order, method);
                }
                JsonObject member = r.member();
                member.addProperty("balance", OrderApi.money(OrderApi.cents(Store.text(member, "balance")) + back));
                if (back > 0) {
                    CardApi.log(r.store, r.session.memberId, "退款", back / 100.0, Store.text(order, "id"));
                }
                JsonObject refund = new JsonObject();
                refund.addProperty("method", methodName(method));
                refund.addProperty("reason", String.join("、", reasons));
                refund.addProperty("time", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                refund.addProperty("fee", OrderApi.money(pins ? back : money(order)));
                order.add("refund", refund);
                message(r.store, r.session.memberId, "退款成功", "您的订单" + Store.text(order, "id") + "已退款"
                        + Store.text(refund, "fee") + "元，" + methodInfo(method) + "。", "order", null);
                return Req.ok(null);
            }
        });
        s.route("refund/info", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r);
                if (order == null || !order.has("refund")) {
                    return Req.fail("40615", "该订单没有退款记录");
                }
                JsonObject refund = order.getAsJsonObject("refund");
                String time = Store.text(refund, "time");
                List<Object> content = new ArrayList<Object>();
                content.add(Req.map("name", "退款金额", "content", Store.text(refund, "method"), "price",
                        Store.text(refund, "fee") + "元"));
                content.add(Req.map("name", "退款原因", "content", Store.text(refund, "reason"), "price", ""));
                List<Object> progress = new ArrayList<Object>();
                progress.add(Req.map("title", "提交申请", "info", time, "done", "1"));
                progress.add(Req.map("title", "影院确认退票", "info", time, "done", "1"));
                progress.add(Req.map("title", "退款到账", "info", time, "done", "1"));
                return Req.ok(Req.map("content", content, "progress", progress, "method", Store.text(refund, "method"),
                        "info", "退款成功"));
            }
        });
        // The inbox, newest first; the app shows its 新 marker unless read is "0", so a message is new
        // ("1") the first time it is listed.
        s.route("msg/inbox", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject msg : r.store.all("messages", "member_id", r.session.memberId)) {
                    JsonObject shown = msg.deepCopy();
                    shown.addProperty("read", msg.has("seen") ? "0" : "1");
                    msg.addProperty("seen", "1");
                    list.add(0, shown);
                }
                return Req.ok(Req.map("list", list));
            }
        });
        // Want to see: the movies the member marked (movie/fav keeps "wishes").
        s.route("movie/wishes2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject wish : r.store.all("wishes", "memberId", r.session.memberId)) {
                    list.add(0, MovieApi.movieView(r, r.store.find("movies", "movie_id", Store.text(wish, "movie_id"))));
                }
                return Req.ok(Req.map("list", ArticleApi.page(list, r.get("page"))));
            }
        });
        // Watched: the movies of the member's tickets whose show has begun, and the movies the member
        // reviewed, with the member's own rating where there is one.
        s.route("movie/watched2", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<String> ids = new ArrayList<String>();
                for (JsonObject order : r.store.all("orders", "member_id", r.session.memberId)) {
                    String status = Store.text(order, "status");
                    if ("0".equals(Store.text(order, "gtype")) && ("5".equals(status) || "6".equals(status))
                            && start(order) <= OrderApi.now() && !ids.contains(Store.text(order, "movie_id"))) {
                        ids.add(Store.text(order, "movie_id"));
                    }
                }
                for (JsonObject review : r.store.all("reviews", "memberId", r.session.memberId)) {
                    if (!ids.contains(Store.text(review, "movie_id"))) {
                        ids.add(Store.text(review, "movie_id"));
                    }
                }
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (String id : ids) {
                    JsonObject movie = MovieApi.movieView(r, r.store.find("movies", "movie_id", id));
                    movie.addProperty("rates_txt", "评分");
                    movie.addProperty("review", Store.text(movie, "short_intro"));
                    for (JsonObject review : r.store.all("reviews", "memberId", r.session.memberId)) {
                        if (id.equals(Store.text(review, "movie_id"))) {
                            movie.addProperty("rates_txt", "我的评分");
                            movie.addProperty("rates", Store.text(review, "rates"));
                            movie.addProperty("review", Store.text(review, "content"));
                        }
                    }
                    list.add(movie);
                }
                return Req.ok(Req.map("list", ArticleApi.page(list, r.get("page"))));
            }
        });
        // The member's favourite cinemas (cinema/fav keeps their ids in the member's fav_cinemas).
        s.route("cinema/faved", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<Object> list = new ArrayList<Object>();
                JsonArray favs = r.member().getAsJsonArray(CinemaApi.FAVS);
                for (JsonElement id : favs == null ? new JsonArray() : favs) {
                    list.add(CinemaApi.row(r, r.store.find("cinemas", "cinema_id", id.getAsString())));
                }
                return Req.ok(Req.map("list", list));
            }
        });
        // The member's own reviews, newest first.
        s.route("review/mine", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject review : r.store.all("reviews", "memberId", r.session.memberId)) {
                    JsonObject movie = r.store.find("movies", "movie_id", Store.text(review, "movie_id"));
                    JsonObject mine = new JsonObject();
                    for (String key : new String[] {"review_id", "content", "rates", "votes"}) {
                        mine.add(key, review.get(key));
                    }
                    for (String key : new String[] {"title", "cover", "genres", "short_intro", "versions"}) {
                        mine.add("movie_" + key, movie.get(key));
                    }
                    mine.addProperty("comments", String.valueOf(review.getAsJsonArray("replies").size()));
                    mine.addProperty("has_voted", review.getAsJsonArray("voters")
                            .contains(new JsonPrimitive(r.session.memberId)) ? "1" : "0");
                    mine.addProperty("pub_time", new SimpleDateFormat("MM-dd HH:mm")
                            .format(new Date(Long.parseLong(Store.text(review, "stamp")) * 1000)));
                    list.add(0, mine);
                }
                return Req.ok(Req.map("list", ArticleApi.page(list, r.get("page"))));
            }
        });
    }

    /**
     * Writes a message to the member's inbox; page and param (e.g. "movie_detail", {movie_id: "1"}) are
     * where its 去看看 button leads (AppInterface's page names), null for none.
     */
    public static void message(Store store, String memberId, String title, String content, String page,
            Map<String, Object> param) {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", String.valueOf(store.list("messages").size() + 1));
        msg.addProperty("member_id", memberId);
        msg.addProperty("title", title);
        msg.addProperty("content", content);
        msg.addProperty("time", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        JsonObject custom = new JsonObject();
        custom.addProperty("page", page);
        custom.add("param", new Gson().toJsonTree(param));
        msg.add("custom", custom);
        store.list("messages").add(msg);
    }

    /**
     * Seeded ticket orders give their show as days from today and a time, and the seconds they had
     * left to pay when the server started (0 once paid).
     */
    private static void seedDates(Store store) {
        for (JsonObject order : store.all("orders", null, null)) {
            if (order.has("show_days")) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, order.get("show_days").getAsInt());
                order.addProperty("plan_date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " "
                        + Store.text(order, "show_time"));
                order.addProperty("expires", String.valueOf(OrderApi.now() + order.get("pay_seconds").getAsLong()));
            }
        }
    }

    /** The show's start in epoch seconds, from plan_date "yyyy-MM-dd HH:mm". */
    static long start(JsonObject order) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(Store.text(order, "plan_date")).getTime() / 1000;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** The caller's order named by order_id, or null. */
    private static JsonObject own(Req r) {
        return OrderApi.own(r, r.get("order_id"));
    }

    /**
     * An order as the list reads it: an unpaid one with its seconds left to pay; a group-buy order
     * (TuanApi's: "0" unpaid, "1" paid, no pay deadline of its own, so the ticket one's) also with its
     * state words, cinema, total and whether it can be deleted.
     */
    private static JsonObject row(Store store, JsonObject order) {
        JsonObject row = order.deepCopy();
        String status = Store.text(order, "status");
        long left = 0;
        if ("1".equals(Store.text(order, "gtype"))) {
            row.addProperty("status_txt", status.equals("0") ? "待支付" : status.equals("1") ? "购买成功" : "已退款");
            row.addProperty("can_del", status.equals("4") ? "1" : "0");
            row.addProperty("total_fee_show", Store.text(order, "total_fee") + "元");
            row.addProperty("cinema_name", Store.text(store.find("cinemas", "cinema_id", Store.text(order, "cinema_id")), "name"));
            left = OrderApi.LOCK_SECONDS - (OrderApi.now() - Long.parseLong(Store.text(order, "created")));
        } else if (status.equals("0")) {
            left = Long.parseLong(Store.text(order, "expires")) - OrderApi.now();
        }
        row.addProperty("order_pay_time_left", String.valueOf(Math.max(0, left)));
        return row;
    }

    /** A refunded order: refunded ("4", deletable) and not to be refunded again. */
    private static void refunded(JsonObject order) {
        OrderApi.setStatus(order, 4);
        order.addProperty("can_refund", "0");
    }

    /**
     * Why the order (gtype "0" ticket, paid and issued: "5"; "1" group-buy, paid: "1") cannot be
     * refunded, or null when it can.
     */
    private static String refusal(JsonObject order, String gtype) {
        if (order == null || !gtype.equals(Store.text(order, "gtype"))) {
            return "订单不存在";
        }
        if ("4".equals(Store.text(order, "status"))) {
            return "该订单已退款";
        }
        if (!(gtype.equals("0") ? "5" : "1").equals(Store.text(order, "status"))) {
            return "只有已支付的订单可以退款";
        }
        if (gtype.equals("1")) {
            return refundable(order).isEmpty() ? "没有可退的券码" : null;
        }
        if (!"1".equals(Store.text(order, "can_refund"))) {
            return "该影院不支持退票";
        }
        return start(order) - OrderApi.now() < REFUND_CLOSES ? "开场前2小时内不能退票" : null;
    }

    /** The money paid for a ticket order, in cents: its card value, balance and third-party parts. */
    private static long money(JsonObject order) {
        JsonObject plan = order.getAsJsonObject("pay_plan");
        return Long.parseLong(text(plan, "card_fee")) + Long.parseLong(text(plan, "balance"))
                + Long.parseLong(text(plan, "third"));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? Store.text(o, key) : "0";
    }

    /** What refund/pre and refund1/pre show: the amounts, the ways back and the reasons. */
    private static Map<String, Object> preview(JsonObject order, long back) {
        List<Object> content = new ArrayList<Object>();
        content.add(Req.map("name", "订单金额", "content", Store.text(order, "movie_title") == null
                ? Store.text(order, "title") : Store.text(order, "movie_title"), "price", Store.text(order, "total_fee_show")));
        content.add(Req.map("name", "可退金额", "content", "1".equals(Store.text(order, "gtype")) ? "每张券码" : "",
                "price", OrderApi.money(back) + "元"));
        List<Object> reasons = new ArrayList<Object>();
        for (String[] reason : REASONS) {
            reasons.add(Req.map("id", reason[0], "name", reason[1]));
        }
        return Req.map("content", content, "method", methods(order), "reason", reasons);
    }

    /** Back to the balance always; back to the movie card when a card paid part of a ticket order. */
    private static List<Object> methods(JsonObject order) {
        List<Object> methods = new ArrayList<Object>();
        for (String id : order.has("pay_plan") && order.getAsJsonObject("pay_plan").has("card")
                ? new String[] {"1", "2"} : new String[] {"1"}) {
            methods.add(Req.map("id", id, "name", methodName(id), "info", methodInfo(id), "info_color", "999999"));
        }
        return methods;
    }

    private static String methodName(String id) {
        return "2".equals(id) ? "退回影城卡" : "退回账户余额";
    }

    private static String methodInfo(String id) {
        return "2".equals(id) ? "影城卡部分退回原卡，其余退回账户余额" : "即时退回账户余额";
    }

    /**
     * Refunds a ticket order: its card part back to the card by method "2", the red packet and vouchers
     * usable again, its seats free (status 4). Returns what goes back to the balance, in cents.
     */
    private static long refundTicket(Store store, JsonObject order, String method) {
        JsonObject plan = order.getAsJsonObject("pay_plan");
        long back = money(order);
        if ("2".equals(method)) {
            JsonObject card = store.find("cards", "card_id", Store.text(plan, "card"));
            card.addProperty("balance", OrderApi.money(OrderApi.cents(Store.text(card, "balance"))
                    + Long.parseLong(Store.text(plan, "card_fee"))));
            back -= Long.parseLong(Store.text(plan, "card_fee"));
        }
        if (plan.has("counts")) {
            for (String idCount : Store.text(plan, "counts").split(",")) {
                String[] part = idCount.split("_");
                JsonObject card = store.find("cards", "card_id", part[0]);
                card.addProperty("coupon_num", String.valueOf(Integer.parseInt(Store.text(card, "coupon_num"))
                        + Integer.parseInt(part[1])));
            }
        }
        if (plan.has("coupon")) {
            store.find("coupons", "id", Store.text(plan, "coupon")).addProperty("is_used", "0");
        }
        for (String id : plan.has("quans") ? Store.text(plan, "quans").split(",") : new String[0]) {
            store.find("quans", "id", id).addProperty("used", "0");
        }
        refunded(order);
        return back;
    }

    /** The group-buy codes not used yet ("1") or expired unused ("30"). */
    private static List<JsonObject> refundable(JsonObject order) {
        List<JsonObject> pins = new ArrayList<JsonObject>();
        for (JsonElement pin : order.getAsJsonArray("pins")) {
            String st = Store.text(pin.getAsJsonObject(), "st");
            if ("1".equals(st) || "30".equals(st)) {
                pins.add(pin.getAsJsonObject());
            }
        }
        return pins;
    }

    /**
     * Refunds the chosen codes (comma-separated ids) of a group-buy order; the order is refunded when
     * none is left. Returns their price in cents, or -1 when one of them cannot be refunded.
     */
    private static long refundPins(JsonObject order, String pinIds) {
        List<String> ids = Arrays.asList(pinIds.split(","));
        List<JsonObject> chosen = new ArrayList<JsonObject>();
        for (JsonObject pin : refundable(order)) {
            if (ids.contains(Store.text(pin, "id"))) {
                chosen.add(pin);
            }
        }
        if (chosen.isEmpty() || chosen.size() != ids.size()) {
            return -1;
        }
        for (JsonObject pin : chosen) {
            pin.addProperty("st", "4");
            pin.addProperty("status_txt", "退款成功");
        }
        if (refundable(order).isEmpty()) {
            refunded(order);
        }
        return pinFee(order) * chosen.size();
    }

    /** What one code of a group-buy order cost, in cents. */
    private static long pinFee(JsonObject order) {
        return OrderApi.cents(Store.text(order, "total_fee")) / Integer.parseInt(Store.text(order, "amount"));
    }
}
