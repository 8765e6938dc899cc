// Part of the stand-in for the app's backend, which cannot be had: cinemas, filters, dates and showtimes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the cinema routes from the Store's cinemas, plans, halls, movies and tuans records.
 * plans() is the shared filter: a cinema's showings whose start, in seconds, is still ahead,
 * narrowed to a movie and a date when given and sorted by start. The list, filters, movies, dates
 * and plans routes all build on it, and row() and schedule() turn records into the maps the app
 * reads. cinema/list1 sorts by great-circle distance only when lat and lng are both non-zero
 * numbers, and pages by PAGE_SIZE only when page1 is sent. Favourites are an array of cinema ids
 * in the member record under FAVS, which cinema/fav toggles.
 */
public class CinemaApi implements StubServer.Api {

    /** Cinemas per page of cinema/list1 ("page1"); small, so that the seeded cities fill more than one. */
    static final int PAGE_SIZE = 2;
    /** A member's favourite cinemas: an array of cinema ids in the member record. */
    public static final String FAVS = "fav_cinemas";

    @Override
    public void register(StubServer s) {
        // Cinemas of a city, filtered by district (area_id) or brand (band_id); with movie_id and
        // plan_date only those showing the movie that day, each with those showings. With the
        // user's lat/lng each gets its distance and the nearest come first. page1 pages the list;
        // without it the whole list comes (the app's search).
        s.route("cinema/list1", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                String movieId = r.get("movie_id");
                String date = r.get("plan_date");
                boolean located = isCoordinate(r.get("lat")) && isCoordinate(r.get("lng"));
                final Map<Map<String, Object>, Double> distance = new IdentityHashMap<Map<String, Object>, Double>();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (JsonObject cinema : cinemas(r)) {
                    List<JsonObject> plans = plans(r.store, Store.text(cinema, "cinema_id"), movieId, date);
                    if (movieId != null && plans.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> row = row(r, cinema);
                    if (movieId != null) {
                        List<Map<String, Object>> chips = new ArrayList<Map<String, Object>>();
                        for (JsonObject plan : plans) {
                            chips.add(Req.map("plan_id", Store.text(plan, "plan_id"), "time", Store.text(plan, "time"),
                                    "price", Store.text(plan, "price"), "copytype", Store.text(plan, "CopyType")));
                        }
                        row.put("plan", chips);
                        row.put("min_price", minPrice(plans));
                    }
                    if (located) {
                        double km = km(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")),
                                Double.parseDouble(Store.text(cinema, "lat")), Double.parseDouble(Store.text(cinema, "lng")));
                        row.put("distance", km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km));
                        distance.put(row, km);
                    }
                    rows.add(row);
                }
                if (located) {
                    Collections.sort(rows, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> a, Map<String, Object> b) {
                            return distance.get(a).compareTo(distance.get(b));
                        }
                    });
                }
                if (r.get("page1") != null) {
                    int page = r.get("page1").matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(r.get("page1"))) : 1;
                    int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
                    rows = rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
                }
                return Req.ok(Req.map("list", rows));
            }
        });
        // The districts and brands of the city's cinemas (of those showing movie_id on plan_date
        // when sent), each as a filter the list takes back under its param_key.
        s.route("cinema/filters1", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> areas = new ArrayList<JsonObject>(), brands = new ArrayList<JsonObject>();
                for (JsonObject cinema : r.store.all("cinemas", "city_id", r.get("city_id"))) {
                    if (r.get("movie_id") != null && plans(r.store, Store.text(cinema, "cinema_id"), r.get("movie_id"),
                            r.get("plan_date")).isEmpty()) {
                        continue;
                    }
                    JsonObject area = r.store.find("areas", "id", Store.text(cinema, "area_id"));
                    JsonObject brand = r.store.find("brands", "id", Store.text(cinema, "band_id"));
                    if (area != null && !areas.contains(area)) {
                        areas.add(area);
                    }
                    if (brand != null && !brands.contains(brand)) {
                        brands.add(brand);
                    }
                }
                return Req.ok(Req.map("filters", Arrays.asList(Req.map("title", "区域", "list", areas),
                        Req.map("title", "品牌", "list", brands))));
            }
        });
        s.route("cinema/get", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject cinema = r.store.find("cinemas", "cinema_id", r.get("cinema_id"));
                if (cinema == null) {
                    return Req.fail("40401", "影院不存在");
                }
                return Req.ok(Req.map("cinema", row(r, cinema)));
            }
        });
        // The movies with showings still to come at the cinema; none answers data [] as the app
        // expects ("no showings").
        s.route("cinema/movies", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonArray movies = new JsonArray();
                for (JsonObject movie : r.store.all("movies", null, null)) {
                    if (!plans(r.store, r.get("cinema_id"), Store.text(movie, "movie_id"), null).isEmpty()) {
                        movies.add(movie);
                    }
                }
                return Req.ok(movies.size() == 0 ? movies : Req.map("movies", movies));
            }
        });
        // The days with showings of movie_id to come: at cinema_id, or at any cinema of city_id
        // when cinema_id is "0".
        s.route("cinema/dates", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<String> cinemaIds = new ArrayList<String>();
                if ("0".equals(r.get("cinema_id"))) {
                    for (JsonObject cinema : r.store.all("cinemas", "city_id", r.get("city_id"))) {
                        cinemaIds.add(Store.text(cinema, "cinema_id"));
                    }
                } else {
                    cinemaIds.add(r.get("cinema_id"));
                }
                TreeMap<String, Map<String, Object>> dates = new TreeMap<String, Map<String, Object>>();
                for (String cinemaId : cinemaIds) {
                    for (JsonObject plan : plans(r.store, cinemaId, r.get("movie_id"), null)) {
                        String date = Store.text(plan, "date");
                        dates.put(date, Req.map("date", date, "date_show", dateShow(date)));
                    }
                }
                return Req.ok(Req.map("dates", new ArrayList<Map<String, Object>>(dates.values())));
            }
        });
        // The showings of movie_id at cinema_id on date, grouped by part of the day.
        s.route("cinema/plans", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject cinema = r.store.find("cinemas", "cinema_id", r.get("cinema_id"));
                if (cinema == null) {
                    return Req.fail("40401", "影院不存在");
                }
                Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
                for (JsonObject plan : plans(r.store, r.get("cinema_id"), r.get("movie_id"), r.get("date"))) {
                    int hour = Integer.parseInt(Store.text(plan, "time").substring(0, 2));
                    String label = hour < 12 ? "上午" : hour < 18 ? "下午" : "晚上";
                    if (!groups.containsKey(label)) {
                        groups.put(label, new ArrayList<Map<String, Object>>());
                    }
                    groups.get(label).add(schedule(r.store, plan));
                }
                List<Map<String, Object>> plans = new ArrayList<Map<String, Object>>();
                for (Map.Entry<String, List<Map<String, Object>>> e : groups.entrySet()) {
                    plans.add(Req.map("lable", e.getKey(), "list", e.getValue()));
                }
                String tips = "1".equals(Store.text(cinema, "can_refund")) ? "本影院支持开场前退票" : "本影院不支持退票";
                return Req.ok(Req.map("tips", tips, "plans", plans));
            }
        });
        // Favourite or unfavourite a cinema: each call flips it for the logged-in member.
        s.route("cinema/fav", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                if (r.store.find("cinemas", "cinema_id", r.get("cinema_id")) == null) {
                    return Req.fail("40401", "影院不存在");
                }
                JsonObject member = r.member();
                if (!member.has(FAVS)) {
                    member.add(FAVS, new JsonArray());
                }
                JsonArray favs = member.getAsJsonArray(FAVS);
                for (int i = 0; i < favs.size(); i++) {
                    if (favs.get(i).getAsString().equals(r.get("cinema_id"))) {
                        favs.remove(i);
                        return toggled("已取消收藏");
                    }
                }
                favs.add(r.get("cinema_id"));
                return toggled("收藏成功");
            }
        });
        // The group-buy deals sold at a cinema (the cinema page's deal list).
        s.route("tuan/list", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (JsonObject tuan : tuans(r.store, r.get("cinema_id"))) {
                    list.add(Req.map("id", Store.text(tuan, "id"), "title", Store.text(tuan, "title"),
                            "price_sell", Store.text(tuan, "price_sell"), "price_standard", Store.text(tuan, "price_standard"),
                            "sold_info", Store.text(tuan, "sold_info"), "logo", Store.text(tuan, "logo")));
                }
                return Req.ok(Req.map("list", list));
            }
        });
    }

    private static Map<String, Object> toggled(String message) {
        Map<String, Object> answer = Req.ok(null);
        answer.put("ret_message", message);
        return answer;
    }

    /** The cinemas of city_id, narrowed by a non-empty area_id or band_id. */
    private static List<JsonObject> cinemas(Req r) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject cinema : r.store.all("cinemas", "city_id", r.get("city_id"))) {
            if (matches(cinema, "area_id", r.get("area_id")) && matches(cinema, "band_id", r.get("band_id"))) {
                found.add(cinema);
            }
        }
        return found;
    }

    private static boolean matches(JsonObject cinema, String key, String value) {
        return value == null || value.isEmpty() || value.equals(Store.text(cinema, key));
    }

    /** A cinema as the app's BaseCinema reads it, with the caller's favourite, its deals and lowest price. */
    static Map<String, Object> row(Req r, JsonObject cinema) {
        String id = Store.text(cinema, "cinema_id");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : cinema.entrySet()) {
            row.put(e.getKey(), e.getValue());
        }
        row.put("has_fav", isFav(r.member(), id) ? "1" : "0");
        row.put("has_tuan", tuans(r.store, id).isEmpty() ? "0" : "1");
        row.put("min_price", minPrice(plans(r.store, id, null, null)));
        return row;
    }

    /** Whether the member (null: nobody logged in) has the cinema among the favourites. */
    public static boolean isFav(JsonObject member, String cinemaId) {
        if (member == null || !member.has(FAVS)) {
            return false;
        }
        for (JsonElement id : member.getAsJsonArray(FAVS)) {
            if (id.getAsString().equals(cinemaId)) {
                return true;
            }
        }
        return false;
    }

    /** The deals sold at a cinema. */
    static List<JsonObject> tuans(Store store, String cinemaId) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject tuan : store.all("tuans", null, null)) {
            for (JsonElement id : tuan.getAsJsonArray("cinema_ids")) {
                if (id.getAsString().equals(cinemaId)) {
                    found.add(tuan);
                }
            }
        }
        return found;
    }

    /** The showings not yet begun at a cinema, of a movie and on a date when those are given, by start time. */
    public static List<JsonObject> plans(Store store, String cinemaId, String movieId, String date) {
        long now = System.currentTimeMillis() / 1000;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject plan : store.all("plans", "cinema_id", cinemaId)) {
            if ((movieId == null || movieId.equals(Store.text(plan, "movie_id")))
                    && (date == null || date.equals(Store.text(plan, "date")))
                    && Long.parseLong(Store.text(plan, "start")) > now) {
                found.add(plan);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.valueOf(Store.text(a, "start")).compareTo(Long.valueOf(Store.text(b, "start")));
            }
        });
        return found;
    }

    /** A showing as the app's Schedule reads it (hall, times, prices, whether it can be booked). */
    public static Map<String, Object> schedule(Store store, JsonObject plan) {
        JsonObject hall = store.find("halls", "hall_id", Store.text(plan, "hall_id"));
        JsonObject movie = store.find("movies", "movie_id", Store.text(plan, "movie_id"));
        long start = Long.parseLong(Store.text(plan, "start")) * 1000;
        String runtime = movie == null ? "" : String.valueOf(Store.text(movie, "runtime")).replaceAll("\\D", "");
        long end = start + (runtime.isEmpty() ? 0 : Long.parseLong(runtime)) * 60000;
        boolean open = start > System.currentTimeMillis();
        return Req.map("plan_id", Store.text(plan, "plan_id"), "price", Store.text(plan, "price"),
                "StandPric", Store.text(plan, "StandPric"), "priceMin", "0", "priceMinSuffix", "",
                "extra_fee", Store.text(plan, "extra_fee"),
                "HallName", hall == null ? "" : Store.text(hall, "name"), "HallNo", hall == null ? "" : Store.text(hall, "HallNo"),
                "FeatureTime", Store.text(plan, "time"), "TotalTime", new SimpleDateFormat("HH:mm").format(new Date(end)),
                "timeFormat", new SimpleDateFormat("MM-dd HH:mm").format(new Date(start)),
                "timeFormat2", new SimpleDateFormat("MM-dd HH:mm").format(new Date(start)),
                "CopyType", Store.text(plan, "CopyType"), "CopyLanguage", Store.text(plan, "CopyLanguage"),
                "status", open ? "1" : "0", "btn", open ? "购票" : "停售", "label_txt", "");
    }

    /** The lowest price among the showings, "" when there are none. */
    private static String minPrice(List<JsonObject> plans) {
        String min = "";
        for (JsonObject plan : plans) {
            String price = Store.text(plan, "price");
            if (min.isEmpty() || Double.parseDouble(price) < Double.parseDouble(min)) {
                min = price;
            }
        }
        return min;
    }

    /** "今天05-01", "明天05-02", "后天05-03", then the weekday. */
    private static String dateShow(String date) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            String[] near = { "今天", "明天", "后天" };
            String prefix = null;
            for (int i = 0; i < near.length && prefix == null; i++) {
                if (day.format(c.getTime()).equals(date)) {
                    prefix = near[i];
                }
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            Date d = day.parse(date);
            if (prefix == null) {
                prefix = new SimpleDateFormat("EEE", Locale.CHINA).format(d);
            }
            return prefix + new SimpleDateFormat("MM-dd").format(d);
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    /** A coordinate the app sends: a number, and not the 0 of "no location stored". */
    private static boolean isCoordinate(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?") && Double.parseDouble(s) != 0;
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
