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
                for (JsonObject order : r.store.all("orders", "member_id", r.session.memberId)) {
                    if (!order.has("deleted")) {
                        list.add(0, timed(order));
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
                JsonObject order = own(r);
                if (order == null || order.has("deleted")) {
                    return Req.fail("40601", "订单不存在");
                }
                if (!"1".equals(Store.text(timed(order), "can_del"))) {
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
                Map<String, Object> preview = preview(order, cents(Store.text(order, "pin_fee")));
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
                for (String id : (r.get("reason_id") == null ? "" : r.get("reason_id")).split(",")) {
                    if (id.matches("[1-" + REASONS.length + "]") && !reasons.contains(REASONS[id.charAt(0) - '1'][1])) {
                        reasons.add(REASONS[id.charAt(0) - '1'][1]);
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
                member.addProperty("balance", yuan(cents(Store.text(member, "balance")) + back));
                if (back > 0) {
                    CardApi.log(r.store, r.session.memberId, "退款", back / 100.0, Store.text(order, "id"));
                }
                JsonObject refund = new JsonObject();
                refund.addProperty("method", methodName(method));
                refund.addProperty("reason", String.join("、", reasons));
                refund.addProperty("time", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                refund.addProperty("fee", yuan(pins ? back : money(order)));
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
                    JsonObject movie = movie(r.store, Store.text(wish, "movie_id"));
                    movie.addProperty("has_fav", "1");
                    list.add(0, movie);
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
                            && start(order) <= now() && !ids.contains(Store.text(order, "movie_id"))) {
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
                    JsonObject movie = movie(r.store, id);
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
                List<JsonObject> list = new ArrayList<JsonObject>();
                JsonArray favs = r.member().getAsJsonArray("fav_cinemas");
                for (JsonElement id : favs == null ? new JsonArray() : favs) {
                    JsonObject cinema = r.store.find("cinemas", "cinema_id", id.getAsString()).deepCopy();
                    String min = "";
                    for (JsonObject plan : r.store.all("plans", "cinema_id", id.getAsString())) {
                        String price = Store.text(plan, "price");
                        if (Long.parseLong(Store.text(plan, "start")) > now()
                                && (min.isEmpty() || cents(price) < cents(min))) {
                            min = price;
                        }
                    }
                    cinema.addProperty("min_price", min);
                    cinema.addProperty("has_fav", "1");
                    list.add(cinema);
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

    /** Seeded orders give their show as days from today and a time, and unpaid ones their seconds left to pay. */
    private static void seedDates(Store store) {
        for (JsonObject order : store.all("orders", null, null)) {
            if (order.has("show_days")) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, order.get("show_days").getAsInt());
                order.addProperty("plan_date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " "
                        + Store.text(order, "show_time"));
            }
            if (order.has("pay_seconds")) {
                order.addProperty("expires", String.valueOf(now() + order.get("pay_seconds").getAsLong()));
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static long cents(String yuan) {
        return yuan == null ? 0 : Math.round(Double.parseDouble(yuan) * 100);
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
        JsonObject order = r.store.find("orders", "id", r.get("order_id"));
        return order != null && r.session.memberId.equals(Store.text(order, "member_id")) ? order : null;
    }

    /** An unpaid order gets its seconds left to pay; one whose time ran out is cancelled, which frees its seats. */
    private static JsonObject timed(JsonObject order) {
        if ("0".equals(Store.text(order, "status"))) {
            long left = Long.parseLong(Store.text(order, "expires")) - now();
            if (left <= 0) {
                setStatus(order, "7", "已取消");
            }
            order.addProperty("order_pay_time_left", String.valueOf(Math.max(0, left)));
        }
        return order;
    }

    private static void setStatus(JsonObject order, String status, String text) {
        order.addProperty("status", status);
        order.addProperty("status_txt", text);
        order.addProperty("can_del", "2467".contains(status) ? "1" : "0");
        order.addProperty("can_refund", "0");
    }

    /** Why the order (gtype "0" ticket, "1" group-buy) cannot be refunded, or null when it can. */
    private static String refusal(JsonObject order, String gtype) {
        if (order == null || !gtype.equals(Store.text(order, "gtype"))) {
            return "订单不存在";
        }
        if (order.has("refund") && "4".equals(Store.text(order, "status"))) {
            return "该订单已退款";
        }
        if (!"5".equals(Store.text(order, "status"))) {
            return "只有已支付的订单可以退款";
        }
        if (gtype.equals("1")) {
            return refundable(order).isEmpty() ? "没有可退的券码" : null;
        }
        if (!"1".equals(Store.text(order, "can_refund"))) {
            return "该影院不支持退票";
        }
        return start(order) - now() < REFUND_CLOSES ? "开场前2小时内不能退票" : null;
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
                "price", yuan(back) + "元"));
        List<Object> reasons = new ArrayList<Object>();
        for (String[] reason : REASONS) {
            reasons.add(Req.map("id", reason[0], "name", reason[1]));
        }
        return Req.map("content", content, "method", methods(order), "reason", reasons);
    }

    /** Back to the balance always; back to the movie card when a card paid part of the order. */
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
            card.addProperty("balance", yuan(cents(Store.text(card, "balance"))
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
            store.find("coupons", "id", Store.text(plan, "coupon")).addProperty("used", "0");
        }
        for (String id : plan.has("quans") ? Store.text(plan, "quans").split(",") : new String[0]) {
            store.find("quans", "id", id).addProperty("used", "0");
        }
        setStatus(order, "4", "已退款");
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
            pin.addProperty("status_txt", "已退款");
        }
        if (refundable(order).isEmpty()) {
            setStatus(order, "4", "已退款");
        }
        return cents(Store.text(order, "pin_fee")) * chosen.size();
    }

    /** A movie as the app's Movie reads it: the record without its media lists. */
    private static JsonObject movie(Store store, String movieId) {
        JsonObject movie = new JsonObject();
        for (Map.Entry<String, JsonElement> e : store.find("movies", "movie_id", movieId).entrySet()) {
            if (!e.getValue().isJsonArray()) {
                movie.add(e.getKey(), e.getValue());
            }
        }
        return movie;
    }
}
