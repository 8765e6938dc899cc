// Stands in for the app's backend, which cannot be had: a small HTTP server on this machine's loopback
// that speaks the app's protocol (POST forms, answers {ret_code, ret_message, data}, sign1, token
// sessions) and answers each endpoint from the state in Store. Tests and the start command run it
// in-process: StubServer.start() ... stop().
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

    /**
     * Session levels of a route: NONE sends no token, ANY needs a valid token, MEMBER a logged-in member;
     * NO_KEY sends neither app_key nor token (get/ccb_url: its callers sign only their own fields).
     */
    public static final int NO_KEY = -1, NONE = 0, ANY = 1, MEMBER = 2;

    /** One area of endpoints (one file each); register adds its routes with route(...). */
    public interface Api {
        void register(StubServer server);
    }

    /** Answers one endpoint with Req.ok(...) or Req.fail(...). */
    public interface Handler {
        Map<String, Object> handle(Req req) throws Exception;
    }

    /** The areas of endpoints; a new area is one more file and one more entry here. */
    private static Api[] areas() {
        return new Api[] { new PubApi(), new MovieApi(), new CinemaApi(), new OrderApi(), new TuanApi(),
                new CardApi(), new CouponApi(), new ArticleApi(), new MemberApi(), new MineApi(), new MiscApi() };
    }

    static final String CONFIG = "src/main/res/values/config.xml";
    static final File DIR = new File("stubs/server");

    public final String baseUrl, appKey, clientSecret, memberPassport;
    private final String basePath;
    private final Store store;
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<String, Repeat> repeats = new LinkedHashMap<String, Repeat>();

    private static class Route {
        final int level;
        final Handler handler;

        Route(int level, Handler handler) {
            this.level = level;
            this.handler = handler;
        }
    }

    private static class Repeat {
        final long time;
        final byte[] answer;

        Repeat(long time, byte[] answer) {
            this.time = time;
            this.answer = answer;
        }
    }

    /** Reads the app's settings, seeds the state from data.json and serves on server_url. */
    public static StubServer start() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(CONFIG)).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            config.put(e.getAttribute("name"), e.getTextContent().trim());
        }
        StubServer server = new StubServer(config.get("server_url"), config.get("app_key"),
                config.get("client_secret"), config.get("member_passport"));
        for (Api api : areas()) {
            api.register(server);
        }
        server.http.start();
        System.out.println("Stub server on " + server.baseUrl);
        return server;
    }

    private StubServer(String serverUrl, String appKey, String clientSecret, String memberPassport)
            throws IOException {
        this.baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        this.appKey = appKey;
        this.clientSecret = clientSecret;
        this.memberPassport = memberPassport;
        URI uri = URI.create(baseUrl);
        basePath = uri.getPath();
        InetAddress host = InetAddress.getByName(uri.getHost());
        if (!host.isLoopbackAddress()) {
            throw new IOException("server_url must name this machine's loopback: " + serverUrl);
        }
        store = new Store(new File(DIR, "data.json"), baseUrl);
        http = HttpServer.create(new InetSocketAddress(host, uri.getPort()), 0);
        http.createContext(basePath, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /** Adds the endpoint at path (relative to server_url, e.g. "pub/init") with its session level. */
    public void route(String path, int level, Handler handler) {
        routes.put(path, new Route(level, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("static/")) {
                serveStatic(exchange, path.substring("static/".length()));
                return;
            }
            byte[] answer;
            synchronized (store) {
                answer = answer(path, parseForm(new String(body, "UTF-8")));
            }
            send(exchange, 200, "application/json; charset=utf-8", answer);
        } finally {
            exchange.close();
        }
    }

    /** A repeat of the same call (path, token_id, noncestr, sign1) within 60 s gets the first answer. */
    private byte[] answer(String path, Map<String, List<String>> form) {
        long now = System.currentTimeMillis();
        for (Iterator<Repeat> it = repeats.values().iterator(); it.hasNext();) {
            if (now - it.next().time > 60000) {
                it.remove();
            }
        }
        String key = path + "|" + first(form, "token_id") + "|" + first(form, "noncestr") + "|"
                + first(form, "sign1");
        Repeat seen = repeats.get(key);
        if (seen != null) {
            return seen.answer;
        }
        byte[] answer;
        try {
            answer = gson.toJson(dispatch(path, form)).getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (form.containsKey("noncestr")) {
            repeats.put(key, new Repeat(now, answer));
        }
        return answer;
    }

    private Map<String, Object> dispatch(String path, Map<String, List<String>> form) {
        Route route = routes.get(path);
        if (route == null) {
            return Req.fail("40400", "接口不存在");
        }
        Req req = new Req(this, path, form);
        if (route.level != NO_KEY && !appKey.equals(req.get("app_key"))) {
            return Req.fail("40001", "app_key错误");
        }
        String sign1 = req.get("sign1");
        if (sign1 == null || !(sign1.equalsIgnoreCase(sign1(form, false)) || sign1.equalsIgnoreCase(sign1(form, true)))) {
            return Req.fail("40002", "签名错误");
        }
        if (route.level > NONE) {
            req.session = store.session(req.get("token_id"), req.get("token"));
            if (req.session == null) {
                return Req.fail("40010", "登录已过期，请重试");
            }
            if (route.level == MEMBER && req.member() == null) {
                return Req.fail("40100", "请先登录");
            }
        }
        try {
            return route.handler.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            return Req.fail("50000", "服务器错误");
        }
    }

    /**
     * sign1 as the app's CommonUtil makes it: the "k=v" pairs of non-empty values (not sign1, not the
     * unsigned "k[]" keys) sorted as whole strings, each followed by "&", then "key=" + client_secret,
     * md5 in lower-case hex. The app's null test is not known to the letter, so a second form also
     * leaves out blank and "null" values.
     */
    String sign1(Map<String, List<String>> form, boolean dropBlank) {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, List<String>> e : form.entrySet()) {
            String k = e.getKey();
            String v = e.getValue().get(0);
            if (k.equals("sign1") || k.endsWith("[]") || v.length() < 1
                    || (dropBlank && (v.trim().isEmpty() || v.equalsIgnoreCase("null")))) {
                continue;
            }
            pairs.add(k + "=" + v);
        }
        Collections.sort(pairs);
        StringBuilder sb = new StringBuilder();
        for (String p : pairs) {
            sb.append(p).append("&");
        }
        return md5(sb.append("key=").append(clientSecret).toString());
    }

    /** md5 of the UTF-8 bytes as 32 lower-case hex digits (the app's Md5Utils). */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** x-www-form-urlencoded body; repeated keys (the "k[]" of postString bodies) keep every value. */
    static Map<String, List<String>> parseForm(String body) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = form.get(k);
            if (values == null) {
                values = new ArrayList<String>();
                form.put(k, values);
            }
            values.add(v);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    /** Files under stubs/server/static/; an image that is not there is the one placeholder PNG. */
    private void serveStatic(HttpExchange exchange, String path) throws IOException {
        File root = new File(DIR, "static");
        File file = new File(root, path);
        String lower = path.toLowerCase();
        boolean image = lower.matches(".*\\.(png|jpg|jpeg|gif|webp)");
        if (!file.isFile() && image) {
            file = new File(root, "placeholder.png");
        }
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
            return;
        }
        String type = image ? "image/png" : lower.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
