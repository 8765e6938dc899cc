// Part of the stand-in for the app's backend, which cannot be had: movies and their reviews.
// Now playing comes from the plans of the city's cinemas, upcoming from the release dates; the
// want-to-see list ("wishes": memberId, movie_id), reviews, their votes and replies change as the
// app calls, and the movie's rating, review count and wish count follow them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MovieApi implements StubServer.Api {

    /** Movies per page of the two lists: the seeded catalogue is small, so a second page shows. */
    static final int MOVIE_PAGE = 2;
    /** Replies per page of a review thread. */
    static final int REPLY_PAGE = 10;

    @Override
    public void register(StubServer s) {
        // Movies with plans from today on in the city's cinemas, paged; show_info counts today's.
        s.route("movie/playing", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String today = day(new Date());
                List<JsonObject> playing = new ArrayList<JsonObject>();
                for (JsonObject movie : r.store.all("movies", null, null)) {
                    if (Store.text(movie, "release_time").compareTo(today) > 0) {
                        continue;
                    }
                    List<String> cinemas = new ArrayList<String>();
                    int shows = 0;
                    boolean onPlan = false;
                    for (JsonObject plan : r.store.all("plans", "movie_id", Store.text(movie, "movie_id"))) {
                        JsonObject cinema = r.store.find("cinemas", "cinema_id", Store.text(plan, "cinema_id"));
                        if (cinema == null || !Store.text(cinema, "city_id").equals(r.get("city_id"))
                                || Store.text(plan, "date").compareTo(today) < 0) {
                            continue;
                        }
                        onPlan = true;
                        if (Store.text(plan, "date").equals(today)) {
                            shows++;
                            if (!cinemas.contains(Store.text(cinema, "cinema_id"))) {
                                cinemas.add(Store.text(cinema, "cinema_id"));
                            }
                        }
                    }
                    if (onPlan) {
                        JsonObject view = movieView(r, movie);
                        view.addProperty("show_info", "今天" + cinemas.size() + "家影院放映" + shows + "场");
                        playing.add(view);
                    }
                }
                return Req.ok(Req.map("list", page(playing, r.get("page"), MOVIE_PAGE)));
            }
        });
        // Movies not released yet, by release date, paged, in groups by release month.
        s.route("movie/upcoming", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) throws Exception {
                String today = day(new Date());
                List<JsonObject> upcoming = new ArrayList<JsonObject>();
                for (JsonObject movie : r.store.all("movies", null, null)) {
                    if (Store.text(movie, "release_time").compareTo(today) > 0) {
                        upcoming.add(movie);
                    }
                }
                Collections.sort(upcoming, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Store.text(a, "release_time").compareTo(Store.text(b, "release_time"));
                    }
                });
                Map<String, List<JsonObject>> groups = new LinkedHashMap<String, List<JsonObject>>();
                for (JsonObject movie : page(upcoming, r.get("page"), MOVIE_PAGE)) {
                    Date release = new SimpleDateFormat("yyyy-MM-dd").parse(Store.text(movie, "release_time"));
                    String name = new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(release);
                    if (!groups.containsKey(name)) {
                        groups.put(name, new ArrayList<JsonObject>());
                    }
                    JsonObject view = movieView(r, movie);
                    view.addProperty("show_info", new SimpleDateFormat("M月d日", Locale.CHINA).format(release));
                    groups.get(name).add(view);
                }
                List<Object> list = new ArrayList<Object>();
                for (Map.Entry<String, List<JsonObject>> group : groups.entrySet()) {
                    list.add(Req.map("name", group.getKey(), "list", group.getValue()));
                }
                return Req.ok(Req.map("groups", list));
            }
        });
        // The movie page: the movie with the caller's flags, its media, cast and reviews.
        s.route("movie/get", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject movie = r.store.find("movies", "movie_id", r.get("movie_id"));
                if (movie == null) {
                    return Req.fail("40400", "影片不存在");
                }
                Map<String, Object> data = Req.map("movie", movieView(r, movie), "casts", movie.get("casts"));
                // No videos or photos: the keys stay out, which hides those blocks in the app.
                if (movie.getAsJsonArray("videos").size() > 0) {
                    data.put("videos", movie.get("videos"));
                }
                if (movie.getAsJsonArray("photos").size() > 0) {
                    data.put("photos", movie.get("photos"));
                }
                List<JsonObject> reviews = new ArrayList<JsonObject>();
                for (JsonObject review : r.store.all("reviews", "movie_id", r.get("movie_id"))) {
                    reviews.add(reviewView(r, review));
                    if (r.session.memberId != null && r.session.memberId.equals(Store.text(review, "memberId"))) {
                        data.put("my_review", reviewView(r, review));
                    }
                }
                data.put("reviews", reviews);
                return Req.ok(data);
            }
        });
        // Want to see: toggles the member's wish for the movie and its wish count.
        s.route("movie/fav", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject movie = r.store.find("movies", "movie_id", r.get("movie_id"));
                if (movie == null) {
                    return Req.fail("40400", "影片不存在");
                }
                JsonObject wish = wish(r, movie);
                int count = Integer.parseInt(Store.text(movie, "wish_count"));
                if (wish == null) {
                    wish = new JsonObject();
                    wish.addProperty("memberId", r.session.memberId);
                    wish.addProperty("movie_id", r.get("movie_id"));
                    r.store.list("wishes").add(wish);
                    movie.addProperty("wish_count", String.valueOf(count + 1));
                } else {
                    r.store.list("wishes").remove(wish);
                    movie.addProperty("wish_count", String.valueOf(count - 1));
                }
                return Req.ok(Req.map("has_fav", wish(r, movie) == null ? "0" : "1",
                        "wish_count", Store.text(movie, "wish_count")));
            }
        });
        // A review and one page of its replies.
        s.route("review/get", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject review = r.store.find("reviews", "review_id", r.get("review_id"));
                if (review == null) {
                    return Req.fail("40400", "影评不存在");
                }
                List<JsonObject> replies = new ArrayList<JsonObject>();
                for (JsonElement reply : review.getAsJsonArray("replies")) {
                    replies.add(replyView(reply.getAsJsonObject()));
                }
                return Req.ok(Req.map("review", reviewView(r, review),
                        "review_comment", page(replies, r.get("page"), REPLY_PAGE)));
            }
        });
        // A reply by the member to a review.
        s.route("review/comment", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject review = r.store.find("reviews", "review_id", r.get("review_id"));
                String content = r.get("content") == null ? "" : r.get("content").trim();
                if (review == null) {
                    return Req.fail("40400", "影评不存在");
                }
                if (content.isEmpty()) {
                    return Req.fail("40300", "评论内容不能为空");
                }
                JsonObject reply = authored(r.member(), content);
                review.getAsJsonArray("replies").add(reply);
                return Req.ok(Req.map("comment", replyView(reply)));
            }
        });
        // The member's review of a movie (a second one replaces the first): rates are stars x 2.
        s.route("review/post", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject movie = r.store.find("movies", "movie_id", r.get("movie_id"));
                String content = r.get("content") == null ? "" : r.get("content").trim();
                int rates;
                try {
                    rates = Math.round(Float.parseFloat(r.get("rates")));
                } catch (RuntimeException e) {
                    rates = 0;
                }
                if (movie == null) {
                    return Req.fail("40400", "影片不存在");
                }
                if (rates < 1 || rates > 10) {
                    return Req.fail("40300", "请给星星评分");
                }
                if (content.isEmpty()) {
                    return Req.fail("40300", "影评内容不能为空");
                }
                JsonObject review = null;
                for (JsonObject mine : r.store.all("reviews", "memberId", r.session.memberId)) {
                    if (Store.text(mine, "movie_id").equals(r.get("movie_id"))) {
                        review = mine;
                    }
                }
                if (review == null) {
                    review = authored(r.member(), content);
                    review.addProperty("review_id", String.valueOf(r.store.list("reviews").size() + 7001));
                    review.addProperty("movie_id", r.get("movie_id"));
                    review.addProperty("votes", "0");
                    review.add("voters", new JsonArray());
                    review.add("replies", new JsonArray());
                    r.store.list("reviews").add(review);
                } else {
                    review.addProperty("content", content);
                    review.addProperty("stamp", String.valueOf(System.currentTimeMillis() / 1000));
                }
                review.addProperty("rates", String.valueOf(rates));
                return Req.ok(Req.map("review", reviewView(r, review)));
            }
        });
        // Like ("顶"): toggles the member's vote on a review.
        s.route("review/vote", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject review = r.store.find("reviews", "review_id", r.get("review_id"));
                if (review == null) {
                    return Req.fail("40400", "影评不存在");
                }
                JsonArray voters = review.getAsJsonArray("voters");
                int votes = Integer.parseInt(Store.text(review, "votes"));
                JsonElement me = new JsonPrimitive(r.session.memberId);
                if (voters.contains(me)) {
                    voters.remove(me);
                    votes--;
                } else {
                    voters.add(me);
                    votes++;
                }
                review.addProperty("votes", String.valueOf(votes));
                return Req.ok(reviewView(r, review));
            }
        });
    }

    /**
     * A movie as the app reads it: the record without its media, with the caller's want-to-see
     * flag and rating, the review count, the rating averaged over its reviews (the seeded one
     * while it has none) and the release line.
     */
    static JsonObject movieView(Req r, JsonObject movie) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> e : movie.entrySet()) {
            if (!e.getValue().isJsonArray() && !e.getKey().equals("release_days")) {
                view.add(e.getKey(), e.getValue());
            }
        }
        List<JsonObject> reviews = r.store.all("reviews", "movie_id", Store.text(movie, "movie_id"));
        int sum = 0;
        String myRate = "0";
        for (JsonObject review : reviews) {
            sum += Integer.parseInt(Store.text(review, "rates"));
            if (r.session.memberId != null && r.session.memberId.equals(Store.text(review, "memberId"))) {
                myRate = Store.text(review, "rates");
            }
        }
        if (!reviews.isEmpty()) {
            view.addProperty("rates", String.format(Locale.US, "%.1f", (float) sum / reviews.size()));
        }
        view.addProperty("comments", String.valueOf(reviews.size()));
        view.addProperty("my_rate", myRate);
        view.addProperty("has_fav", wish(r, movie) == null ? "0" : "1");
        view.addProperty("btn_txt3", Store.text(movie, "release_time") + "上映");
        return view;
    }

    /** The caller's want-to-see record of the movie, or null. */
    static JsonObject wish(Req r, JsonObject movie) {
        for (JsonObject wish : r.store.all("wishes", "memberId", r.session.memberId)) {
            if (Store.text(wish, "movie_id").equals(Store.text(movie, "movie_id"))) {
                return wish;
            }
        }
        return null;
    }

    /** A review as the app reads it, with the counts and the caller's vote. */
    static JsonObject reviewView(Req r, JsonObject review) {
        JsonObject view = replyView(review);
        for (String key : new String[] { "review_id", "rates", "votes" }) {
            view.add(key, review.get(key));
        }
        view.addProperty("comments", String.valueOf(review.getAsJsonArray("replies").size()));
        boolean voted = r.session.memberId != null
                && review.getAsJsonArray("voters").contains(new JsonPrimitive(r.session.memberId));
        view.addProperty("has_voted", voted ? "1" : "0");
        return view;
    }

    /** Author, text and time of a review or reply; pub_time is "MM-dd HH:mm" of its stamp. */
    static JsonObject replyView(JsonObject o) {
        JsonObject view = new JsonObject();
        for (String key : new String[] { "member_nick", "member_avatar", "content", "stamp" }) {
            view.add(key, o.get(key));
        }
        view.addProperty("pub_time", new SimpleDateFormat("MM-dd HH:mm")
                .format(new Date(Long.parseLong(Store.text(o, "stamp")) * 1000)));
        return view;
    }

    /** A new review or reply by member, stamped now. */
    static JsonObject authored(JsonObject member, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", Store.text(member, "memberId"));
        o.addProperty("member_nick", Store.text(member, "nick"));
        o.addProperty("member_avatar", Store.text(member, "avatar"));
        o.addProperty("content", content);
        o.addProperty("stamp", String.valueOf(System.currentTimeMillis() / 1000));
        return o;
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Page number page (1-based, text) of items; past the end an empty list. */
    static <T> List<T> page(List<T> items, String page, int size) {
        int n;
        try {
            n = Integer.parseInt(page);
        } catch (RuntimeException e) {
            n = 1;
        }
        int from = Math.max(0, (n - 1) * size);
        return from >= items.size() ? new ArrayList<T>()
                : new ArrayList<T>(items.subList(from, Math.min(items.size(), from + size)));
    }
}
