// Stand-in for the app's backend server: generated PNG images, small web pages and the reward-ads text answers.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

class Pages {
    private static final String REWARD_APP = "com.example.rewardapp";
    private static final Map<String, byte[]> _images = new ConcurrentHashMap<>();

    // one solid shape on a plain ground, sized by the kind of image the path names
    static byte[] png(ComicsServer s, String path) throws IOException {
        byte[] cached = _images.get(path);
        if (cached != null) return cached;
        String[] seg = path.split("/");
        int w = 240, h = 240;
        switch (seg.length > 2 ? seg[2] : "") {
        case "page": case "page_lo": w = 720; h = seg.length > 5 ? pageHeight(s, seg[4], seg[5]) : 1000; break;
        case "co_thumb2": case "banner": w = 720; h = 300; break;
        case "co_wide": w = 1080; h = 300; break;
        case "teaser": w = 720; h = 720; break;
        case "theme": case "still": w = 720; h = 400; break;
        case "ep_thumb": w = 240; h = 140; break;
        }
        int hash = path.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.3f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.7f, 0.6f));
        if ((hash & 0x10000) == 0) g.fillOval(w / 4, h / 4, w / 2, h / 2);
        else g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        _images.put(path, out.toByteArray());
        return out.toByteArray();
    }

    private static int pageHeight(ComicsServer s, String episode, String num) {
        int n = num.matches("\\d{1,4}") ? Integer.parseInt(num) - 1 : -1;
        for (JsonElement e : s._data.getAsJsonArray("episodes")) {
            JsonObject ep = e.getAsJsonObject();
            if (ComicsServer.str(ep, "idx").equals(episode) && n >= 0 && n < ep.getAsJsonArray("pages").size())
                return ep.getAsJsonArray("pages").get(n).getAsInt();
        }
        return 1000;
    }

    // http://reward-ads.example/inbound/*.php, read as "result||value||..."
    static String ads(String path, String ip) {
        switch (path.substring(path.lastIndexOf('/') + 1)) {
        case "ip.php": return ip;
        case "apppackage.php": return REWARD_APP;
        case "appinstalled.php": return "success||" + REWARD_APP;
        case "entry.php": return "success||2||http://agent.example/ad/1";
        default: return "incorrect ad";
        }
    }

    static String html(ComicsServer s, String path, Map<String, String> p, ComicsServer.User u) {
        String[] seg = path.split("/");
        if (seg.length < 2)
            return page("Free coins", "<a href=\"javascript:taproad.go_app('sup1','camp1','" + esc(p.get("affiliate")) + "','"
                    + esc(p.get("id")) + "')\">Install an app and get 5 coins</a>");
        if (!"web".equals(seg[1]))
            return page("Point park", u == null ? "<p>Please log in.</p>" : "<p>" + esc(u.id) + ": " + u.point + " points</p>");
        String name = seg.length > 2 ? seg[2] : "";
        StringBuilder b = new StringBuilder();
        switch (name) {
        case "charge":
            String store = seg.length > 3 ? seg[3] : "google";
            for (JsonElement e : s._data.getAsJsonArray("products")) {
                JsonObject o = e.getAsJsonObject();
                b.append("<p><a href=\"javascript:android.setLocalPayment('").append(store).append("','").append(ComicsServer.str(o, "idx"))
                        .append("','").append(ComicsServer.str(o, "product_code")).append("')\">").append(esc(ComicsServer.str(o, "product_name")))
                        .append(" - ").append(ComicsServer.str(o, "pay_money")).append("</a></p>");
            }
            return page("Charge", b.toString());
        case "mypage":
            return page("My page", u == null ? "<p>Please log in.</p>"
                    : "<p>" + esc(u.id) + "</p><p>" + u.coin + " coins, " + u.point + " points, " + u.favorites.size() + " favourites</p>");
        case "adult_auth":
            if (u == null) return page("Adult verification", "<p>Please log in.</p>");
            if ("1".equals(p.get("confirm"))) {
                s.setAdult(u);
                return page("Adult verification", "<p>Verified.</p><script>window.android && android.setAndroidAdultResult('1');</script>");
            }
            return page("Adult verification", "<form method=\"post\"><input type=\"hidden\" name=\"confirm\" value=\"1\"><button>I am an adult</button></form>");
        case "review":
        case "comment":
            String key = name.equals("review") ? "comic_idx" : "episode_idx";
            String id = seg[seg.length - 1];
            for (Map<String, String> r : s.records(name.equals("review") ? "rating" : "episode_feedback"))
                if (id.equals(r.get(key)))
                    b.append("<p>").append(esc(r.containsKey("content") ? r.get("content") : r.get("rating"))).append("</p>");
            return page(name.equals("review") ? "Reviews" : "Comments", b.length() == 0 ? "<p>Nothing yet.</p>" : b.toString());
        default:
            return page(name, "<p>" + esc(name) + "</p>");
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
