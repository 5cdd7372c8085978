// Stand-in for the app's backend server: the JSON API on the paths Globals builds, from data.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ComicsServer {
    static final String HOST = "http://comics.example";
    private static final String COOKIE = "SID";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class User {
        int idx;
        String id, pw, social = "";
        boolean adult, reviewed;
        int adult_opt, coin, point;
        Map<Integer, String> favorites = new LinkedHashMap<>();
        Set<Integer> purchased = new LinkedHashSet<>(), viewed = new LinkedHashSet<>(), stickers = new HashSet<>();
        LinkedList<Integer> recent = new LinkedList<>();
    }

    private final HttpServer _server;
    final JsonObject _data;
    private final List<User> _users;
    private final Map<String, User> _sessions = new ConcurrentHashMap<>();
    private final Set<String> _orders = new HashSet<>();
    final Map<String, List<Map<String, String>>> _records = new HashMap<>();
    private int _review_type = 1;
    private final Map<String, String> _replies = new ConcurrentHashMap<>();

    private ComicsServer(HttpServer server) throws IOException {
        try (Reader r = new InputStreamReader(ComicsServer.class.getResourceAsStream("/server/data.json"), StandardCharsets.UTF_8)) {
            _data = JsonParser.parseReader(r).getAsJsonObject();
        }
        _users = GSON.fromJson(_data.get("users"), new TypeToken<ArrayList<User>>(){}.getType());
        _server = server;
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static ComicsServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ComicsServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ComicsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("comics server on port " + server.port());
        Thread.currentThread().join();
    }

    public int port() { return _server.getAddress().getPort(); }

    public void stop() { _server.stop(0); }

    // version check (212) offers an update when true
    public void setUpdate(boolean update) { _data.getAsJsonObject("version").addProperty("update", update); }

    // what the review check (220) asks for: 1 review dialog, 2 browser, 3 web page
    public void setReviewType(int type) { _review_type = type; }

    // the reply an api path (as "member/login") gives from now on, in place of its own; null gives its own back
    public void setReply(String apiPath, String body) {
        if (body == null) _replies.remove(apiPath);
        else _replies.put(apiPath, body);
    }

    // ends every session, so the session check (221) answers false
    public void expireSessions() { _sessions.clear(); }

    public int coin(String userId) { return byId(userId).coin; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/api/") && _replies.containsKey(path.substring(5))) {
                send(ex, "application/json; charset=utf-8", _replies.get(path.substring(5)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                JsonObject reply;
                try {
                    reply = api(ex, path.substring(5), p);
                } catch (RuntimeException e) {
                    reply = obj("result", false, "ret", false, "return", false, "message", e.toString());
                }
                send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") || path.endsWith(".png") || path.endsWith(".jpg")) {
                send(ex, "image/png", Pages.png(this, path));
            } else if (path.startsWith("/inbound/")) {
                send(ex, "text/plain; charset=utf-8", Pages.ads(path, ex.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, "text/html; charset=utf-8", Pages.html(this, path, p, user(ex)).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head || body.length == 0 ? -1 : body.length);
        if (!head)
            ex.getResponseBody().write(body);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) bytes.write(buf, 0, n);
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        for (String s : new String[] { ex.getRequestURI().getRawQuery(), body }) {
            if (s == null) continue;
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) p.put(decode(kv[0]), decode(kv[1]));
            }
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // Base64 params of the billing calls (trailing newline; '+' may arrive as a space)
    private static String b64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+')), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    User user(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : h.split("[;,]")) {
                String[] kv = c.trim().split("=", 2);
                User u = kv.length == 2 && COOKIE.equals(kv[0]) ? _sessions.get(kv[1].replace("\"", "")) : null;
                if (u != null) return u;
            }
        }
        return null;
    }

    private User byId(String id) {
        for (User u : _users)
            if (u.id.equalsIgnoreCase(id == null ? "" : id.trim())) return u;
        return null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String now(long plusDays) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void record(String kind, Map<String, String> p, User u) {
        Map<String, String> r = new HashMap<>(p);
        r.put("user_idx", u == null ? r.getOrDefault("user_idx", "0") : String.valueOf(u.idx));
        _records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
    }

    List<Map<String, String>> records(String kind) { return _records.getOrDefault(kind, Collections.emptyList()); }

    private JsonObject api(HttpExchange ex, String path, Map<String, String> p) {
        User u = user(ex);
        if (u != null && "1".equals(p.get("adult_opt_changed")) && p.containsKey("adult_opt"))
            u.adult_opt = num(p, "adult_opt");
        String[] seg = path.split("/");
        String rest = seg.length > 1 ? seg[1] : "";
        switch (seg[0]) {
        case "member": return member(ex, rest, p, u);
        case "billing": return billing(rest, p, u);
        case "banners": {
            JsonObject result = _data.getAsJsonObject("banners").deepCopy();
            result.add("notice_list", _data.get("notices"));
            return obj("ret", true, "result", result);
        }
        case "notices": return obj("ret", true, "result", true, "notice_list", _data.get("notices"));
        case "home": return home(u);
        case "recent": {
            JsonArray list = new JsonArray();
            if (u != null)
                for (int c : u.recent) list.add(comicOut(comic(c), u));
            return obj("ret", true, "recent", list);
        }
        case "webtoon": return obj("ret", true, "result", comics(u, "webtoon"), "result_today", comics(u, "today"));
        case "completion": case "publication": case "ranking": case "subscription":
            return obj("ret", true, "result", comics(u, seg[0]));
        case "free": return obj("ret", true, "result_free_full", comics(u, "free_full"), "result_free_wait", comics(u, "free_wait"));
        case "search": {
            String raw = ex.getRequestURI().getRawPath();
            String key = decode(raw.substring(raw.indexOf("/search/") + 8).replace("+", "%2B")).trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) return obj("ret", false, "message", "Enter a keyword.");
            boolean author = "1".equals(p.get("only_author"));
            JsonArray list = new JsonArray();
            for (JsonElement e : _data.getAsJsonArray("comics")) {
                JsonObject c = e.getAsJsonObject();
                if (str(c, "comic_author").toLowerCase(Locale.ROOT).contains(key)
                        || !author && str(c, "comic_name").toLowerCase(Locale.ROOT).contains(key))
                    list.add(comicOut(c, u));
            }
            return obj("ret", true, "result", list);
        }
        case "purchased": {
            if (u == null) return obj("return", false, "message", "Please log in.");
            JsonArray list = new JsonArray();
            for (JsonElement e : _data.getAsJsonArray("comics")) {
                for (JsonObject ep : episodes(e.getAsJsonObject())) {
                    if (u.purchased.contains(ep.get("idx").getAsInt())) {
                        list.add(comicOut(e.getAsJsonObject(), u));
                        break;
                    }
                }
            }
            return obj("return", true, "result", list);
        }
        case "favorites": {
            if (u == null) return obj("ret", false, "message", "Please log in.");
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, String> f : u.favorites.entrySet()) {
                JsonObject c = comicOut(comic(f.getKey()), u);
                c.addProperty("favorited_date", f.getValue());
                list.add(c);
            }
            return obj("ret", true, "result", obj("list_data", list));
        }
        case "favorite_set": {
            int idx = num(p, "comic_idx");
            if (u == null) return obj("result", false, "message", "Please log in.", "f_flag", 0);
            if (comic(idx) == null) return obj("result", false, "message", "No such comic.", "f_flag", 0);
            if ("1".equals(p.get("val"))) u.favorites.putIfAbsent(idx, now(0));
            else u.favorites.remove(idx);
            return obj("result", true, "f_flag", u.favorites.containsKey(idx) ? 1 : 0);
        }
        case "episode_list": case "episode_list_v2": return episodeList(rest, u);
        case "episode_images": return episodeImages(rest, seg.length > 2 ? seg[2] : "", u);
        case "rating": {
            try {
                Float.parseFloat(p.get("rating"));
            } catch (Exception e) {
                return obj("result", false, "message", "Bad rating.");
            }
            record("rating", p, u);
            return obj("result", true);
        }
        case "sticker": {
            if (u == null) return obj("result", false, "message", "Please log in.");
            if (!u.stickers.add(Integer.parseInt(rest))) return obj("result", false, "message", "You already have this sticker.");
            u.point += 10;
            return obj("result", true, "message", "The sticker is in your page.");
        }
        case "episode_feedback":
            record("episode_feedback", p, u);
            return obj("result", true, "message", "Your comment was posted.");
        case "version": {
            JsonObject v = _data.getAsJsonObject("version").deepCopy();
            v.add("result", v.remove("update"));
            return v.get("result").getAsBoolean() ? v : obj("result", false);
        }
        case "review_check":
            if (u == null || u.reviewed) return obj("result", false);
            return obj("result", true, "type", _review_type, "message", "Would you rate the app?", "address", HOST + "/web/review_app", "yes_msg", "Yes", "no_msg", "Later");
        case "review":
            record("review", p, u);
            if (u != null) u.reviewed = true;
            return obj("result", true, "msg", "Thank you for your review.");
        case "feedback":
            record("feedback", p, u);
            return obj("result", true, "msg", "Thank you for your feedback.");
        case "log":
            record("log", p, u);
            return obj("result", true);
        default:
            return obj("result", false, "ret", false, "return", false, "message", "Unknown request.");
        }
    }

    private JsonObject member(HttpExchange ex, String what, Map<String, String> p, User u) {
        switch (what) {
        case "login": {
            User x = byId(p.get("user_id"));
            if (x == null || x.pw == null || !x.pw.equals(p.get("user_pw")))
                return obj("result", false, "message", "Wrong e-mail or password.");
            return login(ex, x);
        }
        case "social_login": {
            String key = p.getOrDefault("type", "") + ":" + p.getOrDefault("user_pw", "");
            String id = p.getOrDefault("user_id", "").isEmpty() ? key : p.get("user_id");
            User x = byId(id);
            if (x == null) x = addUser(id, null);
            if (x.social.isEmpty()) x.social = key;
            if (!x.social.equals(key)) return obj("result", false, "message", "This account is linked to another login.");
            return login(ex, x);
        }
        case "join": {
            String id = p.getOrDefault("user_id", "").trim(), pw = p.getOrDefault("user_pw", "");
            if (!id.contains("@") || pw.length() < 4) return obj("result", false, "message", "Enter an e-mail and a password of 4 or more characters.");
            if (byId(id) != null) return obj("result", false, "message", "This e-mail is already registered.");
            addUser(id, pw);
            return obj("result", true);
        }
        case "logout":
            _sessions.values().removeIf(x -> x == u);
            return obj("result", true);
        case "check_session": return obj("result", u != null);
        case "coin":
            if (u == null) return obj("result", false);
            return obj("result", true, "coin", u.coin, "point", u.point, "unlimit_day", 0, "u_coin", u.coin, "b_coin", 0, "b_coin_day", "",
                    "unlimit_text", "", "bookmark_cnt", u.favorites.size(), "library_cnt", u.purchased.size(), "message_cnt", 0,
                    "grade_name", u.coin > 0 ? "Gold" : "Basic", "grade_img_url", HOST + "/img/grade/" + (u.coin > 0 ? "gold" : "basic") + ".png");
        case "device":
            record("device", p, u);
            return obj("result", "1");
        case "adult_auth_msg": return obj("result", true, "message", "Adult verification is needed for this comic.");
        default: return obj("result", false, "message", "No event now.");
        }
    }

    private User addUser(String id, String pw) {
        User x = new User();
        x.idx = _users.size() + 1;
        x.id = id;
        x.pw = pw;
        _users.add(x);
        return x;
    }

    private JsonObject login(HttpExchange ex, User x) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(sid, x);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        return obj("result", true, "adult", x.adult ? "1" : "0", "adult_opt", x.adult_opt, "idx", x.idx, "id", x.id);
    }

    private JsonObject billing(String what, Map<String, String> p, User u) {
        if ("info".equals(what) || "event_info".equals(what)) {
            JsonObject r = obj("ret", true, "send_log", 0, "result", obj("product_list", _data.get("products")));
            if ("event_info".equals(what)) r.addProperty("banner_img", HOST + "/img/banner/charge_event.png");
            return r;
        }
        // verify (207) and the recovery callback: one purchase per order id
        String order = b64(p.get("orderid"));
        if (order.isEmpty()) return obj("result", false, "message", "No order id.");
        if (_orders.contains(order)) return obj("result", true);
        User buyer = byId(b64(p.get("user_id")));
        if (buyer == null) buyer = u;
        String pidx = b64(p.get("pidx")), pcode = b64(p.get("pcode"));
        JsonObject product = null;
        for (JsonElement e : _data.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "idx").equals(pidx) || str(o, "product_code").equals(pcode)) product = o;
        }
        if (buyer == null || product == null) return obj("result", false, "message", "Unknown user or product.");
        buyer.coin += product.get("add_coin").getAsInt() + product.get("add_coin2").getAsInt() + product.get("add_coin3").getAsInt();
        _orders.add(order);
        return obj("result", true);
    }

    private JsonObject home(User u) {
        JsonObject teasers = obj("default_type", _data.get("teaser_default_type"));
        for (String t : new String[] { "completion", "preopen", "publication", "webtoon" })
            teasers.add(t + "_datas", new JsonArray());
        for (JsonElement e : _data.getAsJsonArray("teasers")) {
            JsonObject t = strip(e.getAsJsonObject());
            JsonObject c = comic(t.get("comic_idx").getAsInt());
            if (c != null) {
                for (String k : new String[] { "comic_name", "comic_author", "comic_genre", "induce_status" })
                    t.add(k, c.get(k));
                t.addProperty("rating", str(c, "rating"));
                t.addProperty("fc_idx", u != null && u.favorites.containsKey(c.get("idx").getAsInt()) ? 1 : 0);
            }
            teasers.getAsJsonArray(str(e.getAsJsonObject(), "_type") + "_datas").add(t);
        }
        JsonArray themes = new JsonArray();
        for (JsonElement e : _data.getAsJsonArray("themes")) {
            JsonObject t = strip(e.getAsJsonObject());
            JsonArray list = new JsonArray();
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("_comics")) list.add(comicOut(comic(c.getAsInt()), u));
            t.add("lists", list);
            themes.add(t);
        }
        return obj("ret", true, "teaser_data", teasers, "today_webtoon", comics(u, "today"), "theme_data", themes);
    }

    private JsonObject episodeList(String key, User u) {
        JsonObject c = comic(key);
        if (c == null) return obj("ret", false, "message", "No such comic.");
        int idx = c.get("idx").getAsInt();
        JsonArray eps = new JsonArray(), stills = new JsonArray(), chars = new JsonArray(), authors = new JsonArray(), genre = new JsonArray();
        for (JsonObject e : episodes(c)) eps.add(episodeOut(e, c, u, eps.size() + 1));
        for (int i = 1; i <= 2; i++) stills.add(obj("idx", i, "image_url", HOST + "/img/still/" + idx + "_" + i + ".png"));
        if (c.has("_characters")) {
            for (JsonElement e : c.getAsJsonArray("_characters")) {
                JsonArray a = e.getAsJsonArray();
                chars.add(obj("idx", chars.size() + 1, "character_name", a.get(0).getAsString(), "character_intro", a.get(1).getAsString(),
                        "thumbnail_url", HOST + "/img/character/" + idx + "_" + (chars.size() + 1) + ".png"));
            }
        }
        for (String a : str(c, "comic_author").split("[&,/]"))
            authors.add(obj("idx", authors.size() + 1, "character_name", a.trim(), "character_intro", "Author of " + str(c, "comic_name"),
                    "thumbnail_url", HOST + "/img/author/" + idx + "_" + (authors.size() + 1) + ".png"));
        for (JsonElement e : _data.getAsJsonArray("comics")) {
            JsonObject o = e.getAsJsonObject();
            if (o != c && (o.get("comic_genre").getAsInt() & c.get("comic_genre").getAsInt()) != 0 && str(o, "content_type").equals(str(c, "content_type")))
                genre.add(comicOut(o, u));
        }
        int reviews = 0;
        for (Map<String, String> r : records("rating"))
            if (String.valueOf(idx).equals(r.get("comic_idx"))) reviews++;
        JsonObject header = obj("comic_name", c.get("comic_name"), "comic_author", c.get("comic_author"), "comic_desc", c.get("comic_desc"),
                "comic_type", c.get("comic_type"), "idx", idx, "comic_icon", c.get("comic_icon"), "free_today", c.has("_free_today"),
                "view_cnt_text", c.get("view_cnt_text"), "content_type", c.get("content_type"), "ep_thumbnail_path", "/img/co_thumb1/",
                "ep_banner_path", "/img/co_thumb2/", "view_status", c.get("view_status"), "list_view_type", c.get("_view_type"),
                "weekly", c.get("comic_weekly"), "induce_status", c.get("induce_status"), "induce_desc", "",
                "rating", str(c, "rating"), "pd_rating", str(c, "rating"), "comic_genre", c.get("comic_genre"));
        return obj("ret", true, "list_view_type", c.get("_view_type"), "comic_data", header,
                "f_comic_data", u != null && u.favorites.containsKey(idx) ? 1 : 0, "still_images", stills,
                "review_data", obj("review_count", reviews, "review_url", HOST + "/web/review/" + idx),
                "result", eps, "character_data", chars, "author_data", authors, "result_genre", genre);
    }

    private JsonObject episodeImages(String comicKey, String episodeKey, User u) {
        JsonObject c = comic(comicKey), ep = null;
        if (c != null)
            for (JsonObject e : episodes(c))
                if (str(e, "id").equals(episodeKey)) ep = e;
        if (ep == null) return refuse("No such episode.");
        int cidx = c.get("idx").getAsInt(), eidx = ep.get("idx").getAsInt(), pay = ep.get("pay").getAsInt(), coin = ep.get("coin").getAsInt();
        boolean adult = (c.get("comic_icon").getAsInt() & 2) != 0;
        if ((pay != 0 || adult) && u == null) return refuse("Please log in.");
        if (adult && !u.adult) return refuse("This comic is for adults only.");
        boolean paid = pay == 1 || pay == 2 && !u.favorites.containsKey(cidx);
        if (paid && !u.purchased.contains(eidx)) {
            if (u.coin < coin) return refuse("Not enough coins.");
            u.coin -= coin;
            u.purchased.add(eidx);
        }
        if (u != null) {
            u.viewed.add(eidx);
            u.recent.remove((Integer) cidx);
            u.recent.addFirst(cidx);
        }
        int comments = 0;
        for (Map<String, String> r : records("episode_feedback"))
            if (String.valueOf(eidx).equals(r.get("episode_idx"))) comments++;
        JsonObject data = obj("comic_idx", cidx, "idx", eidx, "episode_title", ep.get("title"), "next_dt", now(7),
                "comment_cnt", comments, "comic_author", c.get("comic_author"), "author_comment", "Thanks for reading!");
        if (ep.has("sticker")) data.addProperty("event_tgirl", HOST + "/img/sticker/" + eidx + ".png");
        if (ep.has("banner")) data.addProperty("connect_comic_url", HOST + "/web/connect/" + eidx);
        if ((c.get("view_status").getAsInt() & 0x20) != 0) data.addProperty("comment_url", HOST + "/web/comment/" + cidx + "/" + eidx);
        JsonArray pages = new JsonArray();
        for (int n = 1; n <= ep.getAsJsonArray("pages").size(); n++)
            pages.add(obj("idx", eidx * 100 + n, "url_path", "/img/page/", "comic_idx", cidx, "episode_idx", eidx, "num", n,
                    "ep_content_path", "/img/page/", "ep_content_lo_path", "/img/page_lo/"));
        return obj("return", true, "episode_data", data, "result", pages);
    }

    private static JsonObject refuse(String msg) {
        return obj("return", false, "message", msg, "global_return", true, "global_message", msg, "global_type", 1);
    }

    private JsonObject episodeOut(JsonObject e, JsonObject c, User u, int order) {
        int idx = e.get("idx").getAsInt(), pay = e.get("pay").getAsInt();
        boolean adult = (c.get("comic_icon").getAsInt() & 2) != 0;
        float sum = 0;
        int n = 0;
        for (Map<String, String> r : records("rating")) {
            if (String.valueOf(idx).equals(r.get("episode_idx"))) {
                sum += Float.parseFloat(r.get("rating"));
                n++;
            }
        }
        return obj("idx", idx, "comic_idx", str(c, "idx"), "episode_type", 1, "episode_id", e.get("id"), "episode_name", e.get("name"),
                "episode_title", e.get("title"), "author_comment", "", "pay_type", pay, "coin", e.get("coin"),
                "check_login", pay != 0 || adult ? 1 : 0, "check_adult", adult ? 1 : 0, "dual_layer_status", c.has("_dual") ? 1 : 0,
                "view_arrow", c.has("_rtl") ? 1 : 0, "order_no", order, "pub_date", e.get("pub"), "view_status", 1, "status", 1,
                "viewed", u != null && (u.viewed.contains(idx) || u.purchased.contains(idx)) ? 1 : 0,
                "rating", n == 0 ? 0 : sum / n, "d_day", 0, "up_icon", 0, "thumbnail_path", "/img/ep_thumb/", "episode_limit", e.has("limit") ? 1 : 0);
    }

    private JsonArray comics(User u, String tab) {
        JsonArray list = new JsonArray();
        for (JsonElement e : _data.getAsJsonArray("comics"))
            if (e.getAsJsonObject().getAsJsonArray("_lists").contains(new JsonPrimitive(tab)))
                list.add(comicOut(e.getAsJsonObject(), u));
        return list;
    }

    private JsonObject comicOut(JsonObject c, User u) {
        JsonObject o = strip(c);
        List<JsonObject> eps = episodes(c);
        int sum = 0;
        for (JsonObject e : eps) sum += e.get("coin").getAsInt();
        o.addProperty("total_cnt", eps.size());
        o.addProperty("sum_coin", sum);
        if (!eps.isEmpty()) o.add("ep_last_upd_dt", eps.get(eps.size() - 1).get("pub"));
        o.addProperty("fc_idx", u != null && u.favorites.containsKey(c.get("idx").getAsInt()) ? 1 : 0);
        o.addProperty("thumbnail_path", "/img/co_thumb1/");
        o.addProperty("thumbnail_grid_path", "/img/co_grid/");
        o.addProperty("banner_path", "/img/co_thumb2/");
        o.addProperty("wide_banner_path", "/img/co_wide/");
        return o;
    }

    // a copy without the server's own (_) keys
    private static JsonObject strip(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (String k : o.keySet())
            if (k.startsWith("_")) copy.remove(k);
        return copy;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    JsonObject comic(Object key) {
        for (JsonElement e : _data.getAsJsonArray("comics")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, key instanceof Integer ? "idx" : "comic_id").equals(key.toString())) return c;
        }
        return null;
    }

    List<JsonObject> episodes(JsonObject c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : _data.getAsJsonArray("episodes"))
            if (e.getAsJsonObject().get("comic").getAsInt() == c.get("idx").getAsInt()) list.add(e.getAsJsonObject());
        return list;
    }

    // adult auth page: the session user becomes adult
    void setAdult(User u) {
        u.adult = true;
        u.adult_opt = 2;
    }
}
