// Stand-in for the app's backend (news.jsp, news_order.jsp, user_info.jsp, yiyuan.jsp, buy_lucky_code.jsp,
// shaidan.jsp, buy_vip.jsp, pay_order_verify.jsp on whatever host the code names), for WeChat's web API
// (api.weixin.qq.com /sns/oauth2/access_token and /sns/userinfo) and for the image and page hosts: one in-process
// server on 127.0.0.1:80 (http) and :443 (https), answering from in-memory state seeded from the JSON file named by
// -Dstub.data. Requests are dispatched on the script name and the "cmd" form field (see SharearnRequestUtils).
package com.evralix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static final String IMG = "http://img.example/";

    static final class User {
        String openId, nick = "", head, province = "", city = "", country = "", language = "", unionId = "", userId = "";
        int no, sex, balance, shakes, fresher, vip, shakeCount;
        long vipEnd, lastShake;
        final List<Rec> recs = new ArrayList<>();
        final List<Transfer> transfers = new ArrayList<>();
    }

    record Rec(String desc, int money, long time) {}

    static final class Transfer {
        int amount, status;
        long time;
        byte[] codeImg;
    }

    static final class Task {
        int id, cat, nb, give;
        String title, summary;
    }

    static final class Goods {
        int id, total, min, def, step;
        String name;
        Round current;
        final List<Round> drawn = new ArrayList<>();
    }

    static final class Round {
        int id, no, sold, status, luckyCode, express;
        Goods goods;
        long openTime;
        Buy winner;
        String receiver = "", address = "", phone = "", comment = "";
        final List<Buy> buys = new ArrayList<>();
    }

    record Buy(User user, List<Integer> codes, long time, String ip) {}

    record Post(User user, int type, String content, long time, List<String> imgs) {}

    static final class Order {
        String out, product, trade, prepay;
        User user;
        int vipType;
        boolean paid, applied;
    }

    record Share(User user, int nb, long time) {}

    private static HttpServer http, https;
    private static Map<String, Object> data;
    private static int pageSize, shakeSeq, prizeMoney, prizeNth;
    private static User prizeUser;
    private static long prizeTime;
    private static byte[] png;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> devices = new HashMap<>();
    private static final List<Task> tasks = new ArrayList<>();
    private static final Map<Integer, Goods> goods = new LinkedHashMap<>();
    private static final Map<Integer, Round> rounds = new LinkedHashMap<>();
    private static final List<Post> posts = new ArrayList<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final List<Share> shares = new ArrayList<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();

    // ---------------------------------------------------------------- life cycle and test hooks

    /** Seeds the state from -Dstub.data and listens on 127.0.0.1:80 and :443 (key from -Dstub.keystore). */
    public static synchronized void start() throws Exception {
        load();
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = s;
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    public static synchronized void stop() {
        http.stop(0);
        https.stop(0);
        http = https = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443");
    }

    /** Billing: a VIP order stays unpaid until a test marks it paid. */
    public static synchronized void markOrderPaid(String outTradeNo) {
        orders.get(outTradeNo).paid = true;
    }

    public static synchronized void markAllOrdersPaid() {
        orders.values().forEach(o -> o.paid = true);
    }

    /** Transfers stay "under review" (status 0) until approved. */
    public static synchronized void approveTransfers() {
        users.values().forEach(u -> u.transfers.forEach(t -> t.status = 1));
    }

    /** The QR picture sent with the user's last transfer (null if none was sent). */
    public static synchronized byte[] lastTransferImage(String openId) {
        List<Transfer> l = users.get(openId).transfers;
        return l.get(l.size() - 1).codeImg;
    }

    public static synchronized Map<String, String> registeredDevice(String userId) {
        return devices.get(userId);
    }

    /** Another buyer's purchase, like the data file's "purchases": count codes of the goods' current round. */
    public static synchronized void addPurchase(String openId, int goodsId, int count) {
        buy(users.get(openId), goods.get(goodsId).current, count, "127.0.0.1");
    }

    /** The back office's side of a won round's delivery: status 2 shipped, 3 address refused, 4 confirmed. */
    public static synchronized void setDelivery(int roundId, int status, String comment) {
        rounds.get(roundId).express = status;
        rounds.get(roundId).comment = comment;
    }

    // ---------------------------------------------------------------- seeding

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(String key) {
        return (Map<String, Object>) data.get(key);
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static void load() throws IOException {
        data = (Map<String, Object>) Json.parse(Files.readString(Path.of(System.getProperty("stub.data"))));
        users.clear();
        devices.clear();
        tasks.clear();
        goods.clear();
        rounds.clear();
        posts.clear();
        orders.clear();
        shares.clear();
        tokens.clear();
        uploads.clear();
        shakeSeq = 0;
        pageSize = num(data.get("page_size"));
        long now = System.currentTimeMillis();
        for (Map<String, Object> m : list("tasks")) {
            Task t = new Task();
            t.id = num(m.get("id"));
            t.cat = num(m.get("category"));
            t.title = str(m.get("title"));
            t.summary = str(m.get("summary"));
            t.nb = num(m.get("nb"));
            t.give = num(m.get("give_nb"));
            tasks.add(t);
        }
        for (Map<String, Object> m : list("users")) {
            User u = newUser(str(m.get("open_id")), m);
            u.nick = str(m.get("nickname"));
            u.province = str(m.get("province"));
            u.city = str(m.get("city"));
        }
        Map<String, Object> p = map("prize");
        prizeUser = p == null ? null : users.get(str(p.get("open_id")));
        prizeMoney = p == null ? 0 : num(p.get("money"));
        prizeNth = p == null ? 0 : num(p.get("nth"));
        prizeTime = now;
        for (Map<String, Object> m : list("goods")) {
            Goods g = new Goods();
            g.id = num(m.get("id"));
            g.name = str(m.get("name"));
            g.total = num(m.get("total"));
            g.min = num(m.get("pay_min"));
            g.def = num(m.get("pay_default"));
            g.step = num(m.get("pay_step"));
            goods.put(g.id, g);
            newRound(g, num(m.get("round")));
        }
        for (Map<String, Object> m : list("purchases")) {
            buy(users.get(str(m.get("open_id"))), goods.get(num(m.get("goods"))).current, num(m.get("count")), "127.0.0.1");
        }
        for (Map<String, Object> m : list("posts")) {
            List<String> imgs = new ArrayList<>();
            for (int i = 1; i <= num(m.get("images")); i++) {
                imgs.add(IMG + "post/" + (posts.size() + 1) + "_" + i + ".png");
            }
            posts.add(new Post(users.get(str(m.get("open_id"))), num(m.get("type")), str(m.get("content")), now, imgs));
        }
    }

    /** A new user gets the "new_user" defaults of the data file unless m gives its own values. */
    private static User newUser(String openId, Map<String, Object> m) {
        Map<String, Object> d = map("new_user");
        User u = new User();
        u.openId = openId;
        u.no = users.size() + 1;
        u.head = IMG + "head/" + openId + ".png";
        u.shakes = num(m.getOrDefault("shakes", d.get("shakes")));
        u.fresher = num(m.getOrDefault("fresher", d.get("fresher")));
        credit(u, num(m.getOrDefault("balance_nb", d.get("balance_nb"))), "新用户奖励");
        users.put(openId, u);
        return u;
    }

    private static void newRound(Goods g, int no) {
        Round r = new Round();
        r.id = 1000 + rounds.size() + 1;
        r.no = no;
        r.goods = g;
        g.current = r;
        rounds.put(r.id, r);
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new HashMap<>();
            if (type.startsWith("multipart/")) {
                multipart(body, type, q, parts);
            } else {
                q.putAll(form(new String(body, UTF_8)));
            }
            String host = str(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Object reply = null;
            synchronized (StubServer.class) {
                if (path.startsWith("/sns/")) {
                    reply = wechat(path, q);
                } else if (path.endsWith(".jsp") && ex.getRequestMethod().equals("POST")) {
                    reply = api(path.substring(path.lastIndexOf('/') + 1), q, parts,
                            ex.getRemoteAddress().getAddress().getHostAddress());
                } else {
                    serve(ex, host, path, q);
                    return;
                }
            }
            if (reply == null) {
                send(ex, 400, "text/plain", "rejected".getBytes(UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return m;
    }

    /** Every part goes to parts as bytes and to fields as UTF-8 text. */
    private static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> parts) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (m.find()) {
                byte[] value = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                parts.put(m.group(1), value);
                fields.put(m.group(1), new String(value, UTF_8));
            }
        }
    }

    /** Uploaded images, a placeholder PNG for any other image path, and a small HTML page for the rest. */
    private static void serve(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        if (uploads.containsKey(host + path)) {
            send(ex, 200, "image/jpeg", uploads.get(host + path));
        } else if (path.matches(".*\\.(png|jpe?g|gif)$")) {
            send(ex, 200, "image/png", png());
        } else {
            shareViewed(q);
            String page = "<html><head><meta charset=\"utf-8\"><title>" + host + path + "</title></head><body><p>"
                    + host + path + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
        }
    }

    private static byte[] png() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, 0xCCCCCC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    /** A shared link (url_detail?wx_open_id=..&news_id=..) opened by someone pays the sharer, within the task's budget. */
    private static void shareViewed(Map<String, String> q) {
        User u = users.get(str(q.get("wx_open_id")));
        int reward = num(data.get("share_reward"));
        for (Task t : tasks) {
            if (u != null && String.valueOf(t.id).equals(q.get("news_id")) && t.give + reward <= t.nb) {
                t.give += reward;
                credit(u, reward, "分享奖励:" + t.title);
                shares.add(new Share(u, reward, System.currentTimeMillis()));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int arg(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static <T> List<T> newestFirst(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    /** One page of the list from the cursor (an offset; "" = start); the reply's cursor asks for the next page. */
    private static <T> Map<String, Object> page(Map<String, Object> r, String key, String cursor, List<T> all,
                                                Function<T, Object> f) {
        int from = Math.min(all.size(), cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor));
        int to = Math.min(all.size(), from + pageSize);
        r.put(key, String.valueOf(to));
        r.put("data", all.subList(from, to).stream().map(f).collect(Collectors.toList()));
        return r;
    }

    private static long daysAgo(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(LocalDate.ofInstant(Instant.ofEpochMilli(time), zone), LocalDate.now(zone));
    }

    private static void credit(User u, int money, String desc) {
        u.balance += money;
        u.recs.add(new Rec(desc, money, System.currentTimeMillis()));
    }

    private static int income(User u, int daysAgo) {
        return u == null ? 0 : u.recs.stream().filter(r -> r.money() > 0 && daysAgo(r.time()) == daysAgo)
                .mapToInt(Rec::money).sum();
    }

    private static Map<String, Object> config(User u) {
        long now = System.currentTimeMillis();
        Map<String, Object> c = obj(
                "share_all_nb", shares.stream().filter(s -> daysAgo(s.time()) == 0).count(),
                "user_points", obj("t_nb", income(u, 0), "y_nb", income(u, 1)),
                "user_number", u == null ? 0 : u.shakes,
                "status_get_news_hb", u == null ? 0 : u.fresher,
                "category_list", list("categories").stream()
                        .map(m -> obj("category_id", m.get("id"), "category_name", m.get("name"))).collect(Collectors.toList()),
                "share_list", newestFirst(shares).stream().limit(10)
                        .map(s -> obj("wx_nickname", s.user().nick, "share_nb", s.nb(), "time", s.time())).collect(Collectors.toList()));
        if (u != null) {
            c.put("user", obj("wx_nickname", u.nick, "status_invite_get", 0, "vip", u.vipEnd > now ? u.vip : 0,
                    "wx_open_id", u.openId, "balance", u.balance / 100, "vip_end_time", u.vipEnd,
                    "wx_headimg_url", u.head, "invite_count", 0, "status_flux_get", 0, "status", 1,
                    "balance_nb", u.balance, "invite_code", "SE" + (1000 + u.no)));
        }
        return c;
    }

    // ---------------------------------------------------------------- app server

    private static Object api(String script, Map<String, String> q, Map<String, byte[]> parts, String ip) {
        User u = users.get(str(q.get("wx_open_id")));
        return switch (script + "/" + q.get("cmd")) {
            case "news.jsp/11" -> recommend(u, q);
            case "news.jsp/12" -> balanceRecords(u, q);
            case "news.jsp/13" -> u == null ? obj("result", 1) : obj("result", 0, "data", newestFirst(u.transfers).stream()
                    .map(t -> obj("amount", t.amount, "time", t.time, "status", t.status)).collect(Collectors.toList()));
            case "news.jsp/14" -> fresherGift(u);
            case "news.jsp/15" -> shakeConfig(u);
            case "news.jsp/16" -> shake(u);
            case "news.jsp/17" -> exchangeShakes(u);
            case "news_order.jsp/49" -> transfer(u, parts.get("code_img"));
            case "user_info.jsp/31" -> registerDevice(u, q);
            case "user_info.jsp/32" -> bindWechat(u, q);
            case "yiyuan.jsp/41" -> obj("result", 0, "data", goods.values().stream().map(g -> roundInfo(g.current))
                    .collect(Collectors.toList()));
            case "yiyuan.jsp/42" -> history(q);
            case "yiyuan.jsp/43" -> participants(q);
            case "yiyuan.jsp/44" -> myRounds(u, q, r -> r.status == 0 && !codesOf(u, r).isEmpty(),
                    r -> with(roundInfo(r), "mine_lucky_code", codesOf(u, r)));
            case "yiyuan.jsp/45" -> myRounds(u, q, r -> r.status == 1 && !codesOf(u, r).isEmpty(),
                    r -> with(drawnInfo(r), "my_lucky_code", codesOf(u, r)));
            case "yiyuan.jsp/46" -> myRounds(u, q, r -> r.status == 1 && r.winner.user() == u,
                    StubServer::wonInfo);
            case "yiyuan.jsp/47" -> deliveryAddress(u, q);
            case "buy_lucky_code.jsp/48" -> buyCodes(u, q, ip);
            case "shaidan.jsp/21" -> page(obj("result", 1), "callback", q.get("callback"),
                    newestFirst(posts).stream().filter(p -> p.type() == arg(q, "type")).collect(Collectors.toList()),
                    p -> obj("name", p.user().nick, "content", p.content(), "url", p.user().head, "time", p.time(),
                            "imgs", obj("img1", img(p, 0), "img2", img(p, 1), "img3", img(p, 2))));
            case "shaidan.jsp/22" -> submitPost(u, q, parts);
            case "buy_vip.jsp/51" -> vipOrder(u, q);
            case "pay_order_verify.jsp/52" -> verifyPayment(q);
            default -> null;
        };
    }

    private static Object recommend(User u, Map<String, String> q) {
        Map<String, Object> r = obj("config", config(u));
        if (arg(q, "flag") == 0) {
            return r; // the splash screen only reads the config
        }
        int cat = arg(q, "category");
        return page(r, "callback", q.get("callback"), tasks.stream().filter(t -> t.cat == cat).collect(Collectors.toList()),
                t -> {
                    String detail = "http://share.example/news/" + t.id + ".html";
                    return obj("id", t.id, "title", t.title, "summary", t.summary, "url_img", IMG + "task/" + t.id + ".png",
                            "url_detail", detail, "url_encoded", URLEncoder.encode(detail, UTF_8),
                            "url_video", "http://video.example/play/" + t.id + ".html", "nb", t.nb, "give_nb", t.give);
                });
    }

    /** type 0 = all, 1 = today's, 2 = yesterday's; paged by "cp". */
    private static Object balanceRecords(User u, Map<String, String> q) {
        int type = arg(q, "type");
        List<Rec> l = u == null ? List.of() : newestFirst(u.recs).stream()
                .filter(r -> type == 0 || daysAgo(r.time()) == type - 1).collect(Collectors.toList());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return page(obj(), "cp", q.get("cp"), l, r -> obj("desc", r.desc(), "money", r.money(), "date", f.format(new Date(r.time()))));
    }

    /** 0 = paid now, 1 = already claimed or unknown user, 2 = not eligible yet. */
    private static Object fresherGift(User u) {
        if (u == null || u.fresher >= 2) return obj("result", 1);
        if (u.fresher == 0) return obj("result", 2);
        int gift = num(data.get("fresher_gift"));
        u.fresher = 2;
        credit(u, gift, "新手红包");
        return obj("result", 0, "money", gift);
    }

    private static Object shakeConfig(User u) {
        Map<String, Object> r = obj("config", config(u));
        if (prizeUser != null) {
            r.put("prize", obj("wx_nickname", prizeUser.nick, "prize_name", String.format("%.2f元红包", prizeMoney / 100.0),
                    "url_head", prizeUser.head, "prize_url", IMG + "prize/" + prizeMoney + ".png", "time", prizeTime,
                    "yiy_number", prizeNth));
        }
        return r;
    }

    /** 0 = won "money" (cycling through shake_prizes), 1 = unknown user, 2 = no chances left, 6 = too soon: retry after "wait" ms. */
    private static Object shake(User u) {
        long now = System.currentTimeMillis();
        if (u == null) return obj("result", 1);
        if (u.shakes <= 0) return obj("result", 2, "user_number", 0);
        long wait = u.lastShake + num(data.get("shake_interval_ms")) - now;
        if (wait > 0) return obj("result", 6, "wait", wait, "user_number", u.shakes);
        List<?> prizes = (List<?>) data.get("shake_prizes");
        int money = num(prizes.get(shakeSeq++ % prizes.size()));
        u.shakes--;
        u.shakeCount++;
        u.lastShake = now;
        credit(u, money, "摇一摇红包");
        if (money >= prizeMoney) {
            prizeUser = u;
            prizeMoney = money;
            prizeNth = u.shakeCount;
            prizeTime = now;
        }
        return obj("result", 0, "money", money, "user_number", u.shakes);
    }

    /** Balance buys shake chances: 0 = done, 1 = unknown user, 2 = balance too low. */
    private static Object exchangeShakes(User u) {
        Map<String, Object> x = map("shake_exchange");
        int cost = num(x.get("cost"));
        int result = u == null ? 1 : u.balance < cost ? 2 : 0;
        if (result == 0) {
            credit(u, -cost, "兑换摇一摇机会");
            u.shakes += num(x.get("shakes"));
        }
        return obj("result", result, "config", config(u));
    }

    /** The whole balance goes to WeChat (status 0 = under review): 0 = done, 1 = unknown user, 2 = below transfer_min. */
    private static Object transfer(User u, byte[] codeImg) {
        if (u == null) return obj("result", 1);
        if (u.balance < num(data.get("transfer_min"))) return obj("result", 2);
        Transfer t = new Transfer();
        t.amount = u.balance;
        t.time = System.currentTimeMillis();
        t.codeImg = codeImg;
        u.transfers.add(t);
        credit(u, -t.amount, "提现到微信");
        return obj("result", 0, "amount", t.amount);
    }

    /** The reply is the config itself (MainActivity passes it whole to MyConfig). */
    private static Object registerDevice(User u, Map<String, String> q) {
        devices.put(str(q.get("user_id")), q);
        if (u != null) u.userId = str(q.get("user_id"));
        return config(u);
    }

    /** Needs an access token this server issued for the open id; makes the user on first bind. */
    private static Object bindWechat(User u, Map<String, String> q) {
        String openId = str(q.get("wx_open_id"));
        if (openId.isEmpty() || !openId.equals(tokens.get(q.get("access_token")))) return null;
        if (u == null) u = newUser(openId, Map.of());
        u.nick = str(q.get("nickname"));
        u.head = str(q.get("headimgurl"));
        u.sex = arg(q, "sex");
        u.city = str(q.get("city"));
        u.province = str(q.get("province"));
        u.country = str(q.get("country"));
        u.language = str(q.get("language"));
        u.unionId = str(q.get("unionid"));
        u.userId = str(q.get("user_id"));
        return obj("result", 0, "config", config(u));
    }

    // ---------------------------------------------------------------- one-yuan mall

    private static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    private static String codesOf(User u, Round r) {
        return r.buys.stream().filter(b -> b.user() == u).flatMap(b -> b.codes().stream()).map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    private static Map<String, Object> roundBase(Round r) {
        Goods g = r.goods;
        return obj("goods_name", g.name, "goods_detail", "http://data.example/goods/" + g.id + ".html",
                "goods_img", IMG + "goods/" + g.id + ".png", "goods_id", g.id, "goods_round_id", r.id, "goods_round", r.no);
    }

    private static Map<String, Object> roundInfo(Round r) {
        Map<String, Object> m = roundBase(r);
        m.putAll(obj("total", r.goods.total, "count_sold", r.sold, "status", r.status, "pay_min", r.goods.min,
                "pay_default", r.goods.def, "pay_step", r.goods.step));
        return m;
    }

    private static Map<String, Object> drawnInfo(Round r) {
        Map<String, Object> m = roundBase(r);
        User w = r.winner.user();
        m.putAll(obj("open_time", r.openTime, "lucky_code", String.valueOf(r.luckyCode), "lucky_wx_headimg", w.head,
                "lucky_wx_nickname", w.nick, "lucky_total_bought", codesOf(w, r).split(",").length));
        return m;
    }

    private static Map<String, Object> wonInfo(Round r) {
        Map<String, Object> m = roundBase(r);
        m.putAll(obj("open_time", r.openTime, "express_status", r.express, "express_receiver", r.receiver,
                "express_address", r.address, "express_phone", r.phone, "express_comment", r.comment));
        return m;
    }

    /** history_type 0 = the last drawn round only, 1 = all drawn rounds, newest first, paged. */
    private static Object history(Map<String, String> q) {
        Goods g = goods.get(arg(q, "goods_id"));
        if (g == null) return obj("result", 1);
        List<Round> l = newestFirst(g.drawn);
        boolean last = arg(q, "history_type") == 0;
        return page(obj("result", 0), "callback", last ? "" : q.get("callback"), last ? l.subList(0, Math.min(1, l.size())) : l,
                StubServer::drawnInfo);
    }

    private static Object participants(Map<String, String> q) {
        Round r = rounds.get(arg(q, "goods_round_id"));
        if (r == null) return obj("result", 1);
        return page(obj("result", 0), "callback", q.get("callback"), newestFirst(r.buys),
                b -> obj("goods_round_id", r.id, "lucky_wx_nickname", b.user().nick, "total_bought", b.codes().size(),
                        "pay_time", b.time(), "lucky_wx_headimg", b.user().head, "area", b.user().province + b.user().city,
                        "ip", b.ip(), "lucky_code", b.codes().stream().map(String::valueOf).collect(Collectors.joining(","))));
    }

    private static Object myRounds(User u, Map<String, String> q, java.util.function.Predicate<Round> which,
                                   Function<Round, Object> f) {
        if (u == null) return obj("result", 1);
        return page(obj("result", 0), "callback", q.get("callback"),
                newestFirst(new ArrayList<>(rounds.values())).stream().filter(which).collect(Collectors.toList()), f);
    }

    /** Only the winner of a drawn round can give its address: 0 = stored (status 1, being confirmed), 1 = refused. */
    private static Object deliveryAddress(User u, Map<String, String> q) {
        Round r = rounds.get(arg(q, "goods_round_id"));
        if (u == null || r == null || r.winner == null || r.winner.user() != u) return obj("result", 1);
        r.address = str(q.get("address"));
        r.phone = str(q.get("mobile"));
        r.receiver = str(q.get("name"));
        r.express = 1;
        return obj("result", 0);
    }

    /** 0 = bought (at most what is left), 1 = unknown user/round or round closed, 2 = balance below 100 a portion. */
    private static Object buyCodes(User u, Map<String, String> q, String ip) {
        Round r = rounds.get(arg(q, "goods_round_id"));
        int n = r == null ? 0 : Math.min(arg(q, "count"), r.goods.total - r.sold);
        if (u == null || r == null || r.status != 0 || n <= 0) return obj("result", 1);
        if (u.balance < n * 100) return obj("result", 2);
        return obj("result", 0, "count", n, "lucky_code", buy(u, r, n, ip));
    }

    /** Hands out the next n codes; a sold-out round draws its winner and the goods' next round opens. */
    private static String buy(User u, Round r, int n, String ip) {
        long now = System.currentTimeMillis();
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < n; i++) codes.add(10000001 + r.sold++);
        credit(u, -100 * n, "一元夺宝:" + r.goods.name + " 第" + r.no + "期");
        r.buys.add(new Buy(u, codes, now, ip));
        if (r.sold == r.goods.total) {
            long sum = r.buys.stream().mapToLong(Buy::time).sum();
            r.luckyCode = 10000001 + (int) (sum % r.goods.total);
            r.winner = r.buys.stream().filter(b -> b.codes().contains(r.luckyCode)).findFirst().get();
            r.status = 1;
            r.openTime = now;
            r.goods.drawn.add(r);
            newRound(r.goods, r.no + 1);
        }
        return codes.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    // ---------------------------------------------------------------- posts

    private static String img(Post p, int i) {
        return i < p.imgs().size() ? p.imgs().get(i) : "";
    }

    /** 1 = posted (images image1..image3 are kept and served under img.example/upload/), 0 = unknown user or no text. */
    private static Object submitPost(User u, Map<String, String> q, Map<String, byte[]> parts) {
        String content = str(q.get("content"));
        if (u == null || content.isEmpty()) return obj("result", 0);
        List<String> imgs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            if (parts.containsKey("image" + i)) {
                String path = "img.example/upload/" + (uploads.size() + 1) + ".jpg";
                uploads.put(path, parts.get("image" + i));
                imgs.add("http://" + path);
            }
        }
        posts.add(new Post(u, arg(q, "type"), content, System.currentTimeMillis(), imgs));
        return obj("result", 1);
    }

    // ---------------------------------------------------------------- VIP with WeChat Pay

    /** 3 = order placed, pay with WeChat (unpaid until a test marks it paid), 1 = unknown VIP type, 2 = unknown user. */
    private static Object vipOrder(User u, Map<String, String> q) {
        Map<String, Object> vip = map("vip");
        if (u == null) return obj("result", 2);
        if (arg(q, "vip_type") != num(vip.get("type"))) return obj("result", 1);
        Order o = new Order();
        int n = orders.size() + 1;
        o.out = String.format("SE%08d", n);
        o.product = "P" + n;
        o.trade = "T" + n;
        o.prepay = "wx" + System.currentTimeMillis() + n;
        o.user = u;
        o.vipType = arg(q, "vip_type");
        orders.put(o.out, o);
        return obj("result", 3, "product_order_id", o.product, "trade_order_id", o.trade, "prepare_order_id", o.prepay,
                "out_trade_no", o.out, "app_id", str(data.get("wechat_app_id")), "mch_id", str(vip.get("mch_id")));
    }

    /** 0 = paid: VIP for "days" more and "shakes" more chances (once per order), 1 = unpaid, 2 = unknown order. */
    private static Object verifyPayment(Map<String, String> q) {
        Order o = orders.get(str(q.get("out_trade_no")));
        if (o == null) return obj("result", 2);
        if (!o.paid) return obj("result", 1);
        if (!o.applied) {
            Map<String, Object> vip = map("vip");
            o.applied = true;
            o.user.vip = o.vipType;
            o.user.vipEnd = Math.max(System.currentTimeMillis(), o.user.vipEnd) + num(vip.get("days")) * 86400000L;
            o.user.shakes += num(vip.get("shakes"));
        }
        return obj("result", 0, "config", config(o.user));
    }

    // ---------------------------------------------------------------- WeChat web API

    /** The open id is "o_" + the code; a known user's profile is returned as stored, a new one gets wechat_profile. */
    private static Object wechat(String path, Map<String, String> q) {
        if (path.equals("/sns/oauth2/access_token")) {
            String code = str(q.get("code")).replaceAll("[^A-Za-z0-9_-]", "");
            // Only appid and code are checked. WeChat's access_token endpoint also requires the
            // app secret and grant_type=authorization_code, and both are ignored here.
            if (!str(data.get("wechat_app_id")).equals(q.get("appid"))) return obj("errcode", 40013, "errmsg", "invalid appid");
            if (code.isEmpty()) return obj("errcode", 40029, "errmsg", "invalid code");
            // Each distinct code gives its own open id, and the same code can be exchanged again
            // and again, each time for a new token. WeChat accepts a code only once and gives a
            // user the same open id at every sign-in. Here, because WXAPIFactory's sendReq makes a
            // fresh code for each sign-in, each such code becomes a new user.
            String openId = "o_" + code;
            String token = "at_" + (tokens.size() + 1) + "_" + openId;
            // A token stays valid until load() clears the map. The expires_in of 7200 seconds is
            // reported but never enforced, whereas WeChat's tokens lapse after that time.
            tokens.put(token, openId);
            return obj("access_token", token, "expires_in", 7200, "refresh_token", "rt_" + token, "openid", openId,
                    "scope", "snsapi_userinfo", "unionid", "u_" + openId);
        }
        if (path.equals("/sns/userinfo")) {
            String openId = str(q.get("openid"));
            if (!openId.equals(tokens.get(q.get("access_token")))) {
                return obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid");
            }
            User u = users.get(openId);
            Map<String, Object> p = map("wechat_profile");
            return obj("openid", openId,
                    "nickname", u != null ? u.nick : str(p.get("nickname")) + openId.substring(Math.max(0, openId.length() - 4)),
                    "sex", u != null ? u.sex : num(p.get("sex")),
                    "province", u != null ? u.province : str(p.get("province")),
                    "city", u != null ? u.city : str(p.get("city")),
                    "country", u != null ? u.country : str(p.get("country")),
                    "language", str(p.get("language")),
                    "headimgurl", IMG + "head/" + openId + ".png", "privilege", List.of(), "unionid", "u_" + openId);
        }
        // Other /sns/ paths are not served, such as WeChat's /sns/oauth2/refresh_token and
        // /sns/auth, so the refresh_token handed out above is accepted nowhere. The null becomes a
        // 400 plain-text reply in handle, not a JSON errcode.
        return null;
    }
}
