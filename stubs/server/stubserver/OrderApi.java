// Part of the stand-in for the app's backend, which cannot be had: seats, snacks, ticket orders and their payment.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderApi implements StubServer.Api {

    /** Seconds an unpaid order holds its seats (the pay countdown). */
    static final int LOCK_SECONDS = 900;
    static final String[] STATUS_TXT = {"待支付", "出票中", "购票失败", "退款中", "已退款", "购票成功", "交易成功", "已取消"};

    private final SecureRandom random = new SecureRandom();
    /** Paid ticket orders whose tickets the cinema is issuing (checked once). */
    private final Set<String> issuing = new HashSet<String>();
    /** The RSA key (PKCS8, Base64) that Alipay orders are signed with on the phone; made at each start. */
    private String alipayKey;

    @Override
    public void register(StubServer s) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            alipayKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The seat map of a plan: free "0", sold or held by a live order "1", aisle "-2".
        s.route("cinema/seats1", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject plan = r.store.find("plans", "plan_id", r.get("plan_id"));
                if (plan == null) {
                    return Req.fail("40500", "场次不存在");
                }
                if (Long.parseLong(Store.text(plan, "start")) <= now()) {
                    return Req.fail("40501", "该场次已停止售票");
                }
                expire(r.store);
                JsonObject cinema = r.store.find("cinemas", "cinema_id", Store.text(plan, "cinema_id"));
                return Req.ok(Req.map("cinema", cinema, "plan", schedule(r.store, plan, cinema),
                        "seats", seats(r.store, plan)));
            }
        });
        s.route("food/list", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("list", r.store.all("foods", "cinema_id", r.get("cinema_id"))));
            }
        });
        // A new unpaid order that holds its seats for LOCK_SECONDS; seats held by another live order are refused.
        s.route("order/create", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return create(r);
            }
        });
        s.route("order/options12", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = unpaid(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("40510", "订单已失效，请重新购票");
                }
                return Req.ok(options(r, order));
            }
        });
        // The SMS check before paying: a code to the member's own mobile.
        s.route("order/verif", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String mobile = Store.text(r.member(), "mobile");
                MemberApi.sendCode(r, mobile, "pay");
                return Req.ok(Req.map("msg", "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7),
                        "life", "60"));
            }
        });
        s.route("order/pay4", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return pay(r);
            }
        });
        s.route("order/cancel", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("40511", "订单不存在");
                }
                if (!"0".equals(Store.text(order, "status"))) {
                    return Req.fail("40512", "订单已支付或已取消，不能取消");
                }
                setStatus(order, 7);
                return Req.ok(null);
            }
        });
        // Payment status after a bank page: 0 nothing paid, 20 paid and waiting for tickets, 99 done.
        // Ticket orders (gtype 0) are made here; group-buy orders (gtype 1) may share "orders".
        s.route("order/st", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("40511", "订单不存在");
                }
                String status = Store.text(order, "status");
                boolean deal = "1".equals(Store.text(order, "gtype"));
                return Req.ok(Req.map("status", status.equals("1") ? (deal ? "99" : "20") : "56".contains(status) ? "99" : "0"));
            }
        });
        // Ticket issue: "0" the tickets of a paid ticket order are issued; "-1" still waiting; else failed.
        s.route("order/status", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("40511", "订单不存在");
                }
                // The cinema takes a moment: the first check after payment finds the tickets still
                // being issued, the next one finds them issued.
                if ("1".equals(Store.text(order, "status")) && "0".equals(Store.text(order, "gtype"))
                        && !issuing.add(Store.text(order, "id"))) {
                    issue(r.store, order);
                }
                String status = Store.text(order, "status");
                return Req.ok(Req.map("status", "56".contains(status) ? "0" : "01".contains(status) ? "-1" : "2"));
            }
        });
        s.route("order/get", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject order = own(r, r.get("order_id"));
                if (order == null) {
                    return Req.fail("40511", "订单不存在");
                }
                long left = Long.parseLong(Store.text(order, "expires")) - now();
                order.addProperty("order_pay_time_left", String.valueOf(Math.max(0, left)));
                return Req.ok(order);
            }
        });
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String money(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static long cents(String yuan) {
        return Math.round(Double.parseDouble(yuan) * 100);
    }

    /** The plan as the app's Schedule reads it. */
    static Map<String, Object> schedule(Store store, JsonObject plan, JsonObject cinema) {
        JsonObject hall = store.find("halls", "hall_id", Store.text(plan, "hall_id"));
        String date = Store.text(plan, "date");
        boolean refund = "1".equals(Store.text(cinema, "can_refund"));
        return Req.map("plan_id", Store.text(plan, "plan_id"), "price", Store.text(plan, "price"),
                "StandPric", Store.text(plan, "StandPric"), "extra_fee", Store.text(plan, "extra_fee"),
                "HallName", Store.text(hall, "name"), "HallNo", Store.text(hall, "HallNo"),
                "CopyType", Store.text(plan, "CopyType"), "CopyLanguage", Store.text(plan, "CopyLanguage"),
                "timeFormat", date + " " + Store.text(plan, "time"),
                "timeFormat2", date.substring(5) + " " + Store.text(plan, "time"), "status", "1",
                "canRefund", refund ? "1" : "0", "refundTitle", "退票说明",
                "refundBody", refundInfo(cinema));
    }

    static String refundInfo(JsonObject cinema) {
        return "1".equals(Store.text(cinema, "can_refund")) ? "开场前2小时可申请退票" : "本影院不支持退票";
    }

    /** Seat ids held by live orders of a plan: unpaid within their lock, paid, issued or being refunded. */
    static Set<String> taken(Store store, String planId) {
        Set<String> taken = new HashSet<String>();
        for (JsonObject order : store.all("orders", "plan_id", planId)) {
            if ("0135".contains(Store.text(order, "status"))) {
                for (JsonElement id : order.getAsJsonArray("seat_ids")) {
                    taken.add(id.getAsString());
                }
            }
        }
        return taken;
    }

    /**
     * The hall's layout ("o" seat, "x" sold at the box office, "_" aisle) as the rectangular grid the
     * SeatView draws; seats are numbered within their row, aisles left out.
     */
    public static List<List<Map<String, Object>>> seats(Store store, JsonObject plan) {
        JsonObject hall = store.find("halls", "hall_id", Store.text(plan, "hall_id"));
        String planId = Store.text(plan, "plan_id");
        Set<String> taken = taken(store, planId);
        List<List<Map<String, Object>>> grid = new ArrayList<List<Map<String, Object>>>();
        JsonArray layout = hall.getAsJsonArray("layout");
        for (int row = 1; row <= layout.size(); row++) {
            String line = layout.get(row - 1).getAsString();
            List<Map<String, Object>> seats = new ArrayList<Map<String, Object>>();
            int number = 0;
            for (int col = 1; col <= line.length(); col++) {
                char c = line.charAt(col - 1);
                String id = planId + "-" + row + "-" + col;
                boolean seat = c != '_';
                String state = !seat ? "-2" : c == 'x' || taken.contains(id) ? "1" : "0";
                seats.add(Req.map("SeatState", state, "GraphRow", String.valueOf(row), "GraphCol", String.valueOf(col),
                        "SeatRow", seat ? String.valueOf(row) : "", "SeatCol", seat ? String.valueOf(++number) : "",
                        "SeatNo", seat ? id : "", "SeatArea", ""));
            }
            grid.add(seats);
        }
        return grid;
    }

    /** Unpaid ticket orders whose lock ran out are cancelled, which frees their seats. */
    static void expire(Store store) {
        for (JsonObject order : store.all("orders", "status", "0")) {
            if (order.has("expires") && Long.parseLong(Store.text(order, "expires")) <= now()) {
                setStatus(order, 7);
            }
        }
    }

    static void setStatus(JsonObject order, int status) {
        order.addProperty("status", String.valueOf(status));
        order.addProperty("status_txt", STATUS_TXT[status]);
        order.addProperty("can_del", status == 2 || status == 4 || status == 7 ? "1" : "0");
    }

    /** The caller's order (any status), or null. */
    static JsonObject own(Req r, String orderId) {
        JsonObject order = r.store.find("orders", "id", orderId);
        return order != null && r.session.memberId.equals(Store.text(order, "member_id")) ? order : null;
    }

    /** The caller's order while it is unpaid and within its lock, or null. */
    static JsonObject unpaid(Req r, String orderId) {
        expire(r.store);
        JsonObject order = own(r, orderId);
        return order != null && "0".equals(Store.text(order, "status")) ? order : null;
    }

    private Map<String, Object> create(Req r) {
        JsonObject plan = r.store.find("plans", "plan_id", r.get("plan_id"));
        if (plan == null || Long.parseLong(Store.text(plan, "start")) <= now()) {
            return Req.fail("40501", "该场次已停止售票");
        }
        List<String> ids = r.list("seat_ids[]");
        if (ids.isEmpty() || ids.size() > 4) {
            return Req.fail("40520", "请选择1至4个座位");
        }
        String mobile = r.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return Req.fail("40521", "请输入正确的手机号");
        }
        expire(r.store);
        Map<String, Map<String, Object>> byId = new LinkedHashMap<String, Map<String, Object>>();
        for (List<Map<String, Object>> row : seats(r.store, plan)) {
            for (Map<String, Object> seat : row) {
                byId.put((String) seat.get("SeatNo"), seat);
            }
        }
        JsonArray seatIds = new JsonArray();
        JsonArray seatNames = new JsonArray();
        for (String id : ids) {
            Map<String, Object> seat = byId.get(id);
            if (seat == null || id.isEmpty() || seatIds.contains(new JsonPrimitive(id))) {
                return Req.fail("40522", "座位不存在");
            }
            String name = seat.get("SeatRow") + "排" + seat.get("SeatCol") + "座";
            if (!"0".equals(seat.get("SeatState"))) {
                return Req.fail("40523", name + "已被占用，请重新选座");
            }
            seatIds.add(id);
            seatNames.add(name);
        }
        String cinemaId = Store.text(plan, "cinema_id");
        JsonArray foods = new JsonArray();
        long foodFee = 0;
        String orderId = new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%05d", r.store.list("orders").size() + 1);
        String foodText = r.get("foods");
        for (String item : foodText == null || foodText.isEmpty() ? new String[0] : foodText.split(",")) {
            String[] idAmount = item.split("\\|");
            JsonObject food = r.store.find("foods", "id", idAmount[0]);
            int amount = idAmount.length == 2 && idAmount[1].matches("\\d{1,3}") ? Integer.parseInt(idAmount[1]) : 0;
            if (food == null || !cinemaId.equals(Store.text(food, "cinema_id")) || amount < 1
                    || amount > Integer.parseInt(Store.text(food, "sku"))) {
                return Req.fail("40524", "卖品不可购买");
            }
            long fee = cents(Store.text(food, "price_sell")) * amount;
            foodFee += fee;
            JsonObject line = new JsonObject();
            line.addProperty("food_id", Store.text(food, "id"));
            line.addProperty("food_title", Store.text(food, "title"));
            line.addProperty("food_amount", String.valueOf(amount));
            line.addProperty("food_price", Store.text(food, "price_sell"));
            line.addProperty("food_fee", money(fee));
            line.addProperty("order_id", orderId);
            foods.add(line);
        }
        long single = cents(Store.text(plan, "price")) + cents(Store.text(plan, "extra_fee"));
        long total = single * ids.size() + foodFee;
        JsonObject movie = r.store.find("movies", "movie_id", Store.text(plan, "movie_id"));
        JsonObject cinema = r.store.find("cinemas", "cinema_id", cinemaId);
        JsonObject hall = r.store.find("halls", "hall_id", Store.text(plan, "hall_id"));
        JsonObject order = new JsonObject();
        order.addProperty("id", orderId);
        order.addProperty("order_no", orderId);
        order.addProperty("gtype", "0");
        setStatus(order, 0);
        order.addProperty("can_refund", "0");
        order.addProperty("member_id", r.session.memberId);
        order.addProperty("plan_id", Store.text(plan, "plan_id"));
        order.addProperty("movie_id", Store.text(plan, "movie_id"));
        order.addProperty("movie_title", Store.text(movie, "title"));
        order.addProperty("movie_cover", Store.text(movie, "cover"));
        order.addProperty("plan_date", Store.text(plan, "date") + " " + Store.text(plan, "time"));
        for (String key : new String[] {"cinema_id", "name", "addr", "tel", "lat", "lng"}) {
            order.addProperty(key.startsWith("cinema") ? key : "cinema_" + key, Store.text(cinema, key));
        }
        order.addProperty("hall_name", Store.text(hall, "name"));
        order.add("seat_ids", seatIds);
        order.add("seats", seatNames);
        if (foods.size() > 0) {
            order.add("foods", foods);
        }
        order.addProperty("mobile", mobile);
        order.addProperty("single_price", money(single));
        order.addProperty("ticket_amount", String.valueOf(ids.size()));
        order.addProperty("total_fee", money(total));
        order.addProperty("total_fee_show", money(total) + "元");
        order.addProperty("how_to", "凭取票码到影院自助取票机取票");
        order.addProperty("app_service_number", "400-800-2901");
        order.addProperty("expires", String.valueOf(now() + LOCK_SECONDS));
        r.store.list("orders").add(order);
        return Req.ok(Req.map("order", Req.map("id", orderId, "total_fee", money(total))));
    }

    /** Tickets sent to another mobile than the member's own need the SMS check before paying. */
    static boolean needsCheck(Req r, JsonObject order) {
        return !Store.text(order, "mobile").equals(Store.text(r.member(), "mobile"));
    }

    static boolean fitsMovie(JsonObject item, JsonObject order) {
        JsonArray only = item.getAsJsonArray("movieOnly");
        return only == null || only.size() == 0 || only.contains(order.get("movie_id"));
    }

    /**
     * The member's red packets, vouchers or cards (kind) that this order may use: usable as the coupon
     * and card areas judge them, a red packet's minimum order met, vouchers and red packets for this movie.
     */
    static List<JsonObject> usable(Req r, String kind, JsonObject order) {
        List<JsonObject> usable = new ArrayList<JsonObject>();
        for (JsonObject item : r.store.all(kind, "member_id", r.session.memberId)) {
            boolean ok = kind.equals("cards") ? CardApi.usable(item)
                    : kind.equals("quans") ? CouponApi.usable(item, "expired_txt", "used") && fitsMovie(item, order)
                    : CouponApi.usable(item, "expired", "is_used") && fitsMovie(item, order)
                            && cents(Store.text(item, "min_order_fee")) <= cents(Store.text(order, "total_fee"));
            if (ok) {
                usable.add(item);
            }
        }
        return usable;
    }

    private Map<String, Object> options(Req r, JsonObject order) {
        JsonObject cinema = r.store.find("cinemas", "cinema_id", Store.text(order, "cinema_id"));
        JsonObject plan = r.store.find("plans", "plan_id", Store.text(order, "plan_id"));
        Map<String, Object> options = Req.map("order", Req.map("id", Store.text(order, "id"),
                "total_fee", Store.text(order, "total_fee")), "movieId", Store.text(order, "movie_id"),
                "cinemaId", Store.text(order, "cinema_id"), "verified", needsCheck(r, order) ? "0" : "1",
                "timeLeft", String.valueOf(Long.parseLong(Store.text(order, "expires")) - now()),
                "orderTotalFee", Store.text(order, "total_fee"), "singlePrice", Store.text(order, "single_price"),
                "ticketAmount", Store.text(order, "ticket_amount"), "extraFee", Store.text(plan, "extra_fee"),
                "refundInfo", refundInfo(cinema),
                "canUseCouponNum", String.valueOf(usable(r, "coupons", order).size()),
                "canUseQuanNum", String.valueOf(usable(r, "quans", order).size()),
                "canUseCardNum", String.valueOf(usable(r, "cards", order).size()),
                "balance", Req.map("rmb", Store.text(r.member(), "balance"), "icon", ""),
                "thirdPays", r.store.list("order_pay_types"), "popupShow", "0", "popupTitle", "", "popupBody", "");
        for (String ccb : new String[] {"ccbAction", "ccbAction169", "ccb169", "ccbFormat169", "ccbFormat", "ccbNum",
                "ccbMaxNum", "ccbDiscount"}) {
            options.put(ccb, "0");
        }
        return options;
    }

    /**
     * Pays an order: the red packet, the vouchers, the movie card (value or counts) and the balance are
     * taken in that order; what is left goes to the chosen third-party type. Nothing is used up until
     * the whole order is paid (at once, or when the third party's payment arrives: settle).
     */
    private Map<String, Object> pay(Req r) {
        JsonObject order = unpaid(r, r.get("orderId"));
        if (order == null) {
            return Req.fail("40510", "订单已失效，请重新购票");
        }
        JsonObject member = r.member();
        if (needsCheck(r, order) && !MemberApi.useCode(r, Store.text(member, "mobile"), "pay", r.get("veriCode"))) {
            return Req.ok(Req.map("verified", "0", "need_payment", "1"));
        }
        long single = cents(Store.text(order, "single_price"));
        int tickets = Integer.parseInt(Store.text(order, "ticket_amount"));
        long ticketFee = single * tickets;
        long due = cents(Store.text(order, "total_fee"));
        JsonObject plan = new JsonObject();
        String couponId = r.get("couponId");
        if (couponId != null && !couponId.isEmpty() && !couponId.equals("0")) {
            JsonObject coupon = pick(r, "coupons", "id", couponId, order);
            if (coupon == null) {
                return Req.fail("40530", "红包不可用");
            }
            long off = Math.min(cents(Store.text(coupon, "val")), ticketFee);
            ticketFee -= off;
            due -= off;
            plan.addProperty("coupon", couponId);
        }
        String quanArr = r.get("quanArr");
        if (quanArr != null && !quanArr.isEmpty()) {
            String[] quanIds = quanArr.split(",");
            if (quanIds.length > tickets) {
                return Req.fail("40531", "兑换券数量超过影票张数");
            }
            long off = 0;
            for (String id : quanIds) {
                JsonObject quan = pick(r, "quans", "id", id, order);
                if (quan == null) {
                    return Req.fail("40532", "兑换券不可用");
                }
                off += "1".equals(Store.text(quan, "useType")) ? single : cents(Store.text(quan, "val"));
            }
            off = Math.min(off, ticketFee);
            ticketFee -= off;
            due -= off;
            plan.addProperty("quans", quanArr);
        }
        String cardId = r.get("cardId");
        if (cardId != null && !cardId.isEmpty() && !cardId.equals("0")) {
            JsonObject card = pick(r, "cards", "card_id", cardId, order);
            if (card == null || !"0".equals(Store.text(card, "card_type"))) {
                return Req.fail("40533", "影城卡不可用");
            }
            long off = Math.min(cents(Store.text(card, "balance")), due);
            due -= off;
            plan.addProperty("card", cardId);
            plan.addProperty("card_fee", String.valueOf(off));
        }
        String counts = r.get("cardCiArr");
        if (counts != null && !counts.isEmpty()) {
            int used = 0;
            for (String idCount : counts.split(",")) {
                String[] part = idCount.split("_");
                JsonObject card = pick(r, "cards", "card_id", part[0], order);
                int n = part.length == 2 && part[1].matches("\\d{1,2}") ? Integer.parseInt(part[1]) : 0;
                if (card == null || n < 1 || n > Integer.parseInt(Store.text(card, "coupon_num"))) {
                    return Req.fail("40534", "次卡次数不足");
                }
                used += n;
                long off = Math.min(Math.min(cents(Store.text(card, "coupon_val")), single) * n, ticketFee);
                ticketFee -= off;
                due -= off;
            }
            if (used > tickets) {
                return Req.fail("40535", "次卡次数超过影票张数");
            }
            plan.addProperty("counts", counts);
        }
        if ("1".equals(r.get("useBalance"))) {
            if (cents(Store.text(member, "balance")) < due) {
                return Req.fail("40536", "余额不足，请充值或选择其他支付方式");
            }
            plan.addProperty("balance", String.valueOf(due));
            due = 0;
        }
        plan.addProperty("third", String.valueOf(due));
        order.add("pay_plan", plan);
        if (due == 0) {
            settle(r.store, Store.text(order, "id"));
            return Req.ok(Req.map("verified", "1", "need_payment", "0"));
        }
        JsonObject type = r.store.find("order_pay_types", "type", r.get("payType"));
        if (type == null) {
            return Req.fail("40537", "请选择支付方式");
        }
        return Req.ok(Req.map("verified", "1", "need_payment", "1",
                "payment_info", paymentInfo(r, order, Store.text(type, "type"), due)));
    }

    /** One of the member's usable items of a kind by its id, or null. */
    static JsonObject pick(Req r, String kind, String key, String id, JsonObject order) {
        for (JsonObject item : usable(r, kind, order)) {
            if (id.equals(Store.text(item, key))) {
                return item;
            }
        }
        return null;
    }

    /** What the app needs to start the third party: Alipay (2), WeChat (3), UnionPay (35), else the bank page. */
    private Map<String, Object> paymentInfo(Req r, JsonObject order, String type, long due) {
        String id = Store.text(order, "id");
        Map<String, Object> info = Req.map("order_id", id, "total_fee", money(due));
        if (type.equals("2")) {
            info.putAll(Req.map("partner", "2088000000002901", "seller_id", "pay@filmfly.example", "out_trade_no", id,
                    "subject", Store.text(order, "movie_title"), "body", Store.text(order, "plan_date"),
                    "notify_url", r.server.baseUrl + "pay/confirm", "private_key", alipayKey));
        } else if (type.equals("3")) {
            String nonce = Long.toHexString(random.nextLong());
            String time = String.valueOf(now());
            // The prepay id is made from the order id and the sign is an upper-case MD5 of the
            // prepay id, nonce and time run together. WeChat Pay works differently: it issues the
            // prepay id itself from a unified order request, and signs the sorted key=value
            // parameters with the merchant's API key appended. The WeChat app therefore would not
            // accept these values as a real payment.
            info.putAll(Req.map("appid", "wx2901filmfly", "partnerid", "1290001", "prepayid", "wx" + id, "noncestr",
                    nonce, "timestamp", time, "pack", "Sign=WXPay",
                    "sign", StubServer.md5("wx" + id + nonce + time).toUpperCase()));
        } else if (type.equals("35")) {
            info.put("data", Req.map("tn", id + sixRandomDigits()));
        } else {
            Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
            form.put("app_key", list(r.server.appKey));
            form.put("order_id", list(id));
            form.put("fee", list(money(due)));
            form.put("noncestr", list(Long.toHexString(random.nextLong())));
            form.put("sign1", list(r.server.sign1(form, false)));
            StringBuilder url = new StringBuilder(r.server.baseUrl + "static/pay.html");
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                url.append(url.indexOf("?") < 0 ? "?" : "&").append(e.getKey()).append("=").append(encode(e.getValue().get(0)));
            }
            info.put("data", Req.map("url", url.toString()));
        }
        return info;
    }

    private String sixRandomDigits() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static List<String> list(String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole order is paid (by the app's own means, or when a third party's payment arrives, as the
     * bank page's confirm does): the planned red packet, vouchers, card value or counts and balance are
     * used up and the order waits for its tickets (status 1). False when it is not an unpaid live order.
     */
    public static boolean settle(Store store, String orderId) {
        expire(store);
        JsonObject order = store.find("orders", "id", orderId);
        if (order == null || !"0".equals(Store.text(order, "status"))) {
            return false;
        }
        JsonObject plan = order.has("pay_plan") ? order.getAsJsonObject("pay_plan") : new JsonObject();
        if (plan.has("coupon")) {
            store.find("coupons", "id", Store.text(plan, "coupon")).addProperty("is_used", "1");
        }
        if (plan.has("quans")) {
            for (String id : Store.text(plan, "quans").split(",")) {
                store.find("quans", "id", id).addProperty("used", "1");
            }
        }
        if (plan.has("card")) {
            JsonObject card = store.find("cards", "card_id", Store.text(plan, "card"));
            card.addProperty("balance", money(cents(Store.text(card, "balance")) - Long.parseLong(Store.text(plan, "card_fee"))));
        }
        if (plan.has("counts")) {
            for (String idCount : Store.text(plan, "counts").split(",")) {
                String[] part = idCount.split("_");
                JsonObject card = store.find("cards", "card_id", part[0]);
                card.addProperty("coupon_num", String.valueOf(Integer.parseInt(Store.text(card, "coupon_num"))
                        - Integer.parseInt(part[1])));
            }
        }
        if (plan.has("balance")) {
            JsonObject member = store.member(Store.text(order, "member_id"));
            long fee = Long.parseLong(Store.text(plan, "balance"));
            member.addProperty("balance", money(cents(Store.text(member, "balance")) - fee));
            CardApi.log(store, Store.text(member, "memberId"), "购票", -fee / 100.0, orderId);
        }
        setStatus(order, 1);
        return true;
    }

    /** The cinema issues the tickets of a paid order: a pickup code, and refunds as the cinema allows. */
    void issue(Store store, JsonObject order) {
        String pin = sixRandomDigits();
        order.addProperty("ticket_pin", pin);
        JsonArray tcert = new JsonArray();
        tcert.add("取票码 " + pin);
        order.add("tcert", tcert);
        JsonObject cinema = store.find("cinemas", "cinema_id", Store.text(order, "cinema_id"));
        order.addProperty("can_refund", Store.text(cinema, "can_refund"));
        setStatus(order, 5);
        MineApi.message(store, Store.text(order, "member_id"), "购票成功", "《" + Store.text(order, "movie_title") + "》"
                + Store.text(order, "plan_date") + " " + Store.text(cinema, "name") + "，取票码 " + pin + "。", "order", null);
    }
}
