// Part of the stand-in for the app's backend, which cannot be had: discover articles and activities.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleApi implements StubServer.Api {

    /** Rows per page of every list here; page 1 is the first. */
    static final int PAGE_SIZE = 10;

    @Override
    public void register(StubServer s) {
        // The discover feed of a city: its article groups, each with its articles, a page at a time.
        s.route("article/groups", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("groups", page(r.store.all("article_groups", "city_id", r.get("city_id")), r.get("page"))));
            }
        });
        // One article: the address of its page on this server and what sharing it sends.
        s.route("article/get", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                JsonObject article = r.store.find("articles", "id", r.get("article_id"));
                return article == null ? Req.fail("40401", "文章不存在") : Req.ok(article);
            }
        });
        // The activities of a city (the app always asks for cat "0", every category).
        s.route("event2/list", StubServer.ANY, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                return Req.ok(Req.map("list", page(r.store.all("events", "city_id", r.get("city_id")), r.get("page"))));
            }
        });
        // The activities the logged-in member joined (in every city), in the order they signed up.
        s.route("event2/joined", StubServer.MEMBER, new StubServer.Handler() {
            @Override
            public Map<String, Object> handle(Req r) {
                List<JsonObject> events = new ArrayList<JsonObject>();
                for (JsonObject join : r.store.all("event_joins", "member_id", r.session.memberId)) {
                    JsonObject event = r.store.find("events", "id", Store.text(join, "event_id"));
                    if (event != null) {
                        events.add(event);
                    }
                }
                return Req.ok(Req.map("list", page(events, r.get("page"))));
            }
        });
    }

    /** The rows of a 1-based page; past the end (or a page that is not a number) an empty list. */
    static List<JsonObject> page(List<JsonObject> rows, String page) {
        int p;
        try {
            p = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return new ArrayList<JsonObject>();
        }
        int from = (p - 1) * PAGE_SIZE;
        return from < 0 || from >= rows.size() ? new ArrayList<JsonObject>()
                : rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }
}
