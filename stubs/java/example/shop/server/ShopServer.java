/*
 * Stand-in for the shop's API server at http://api.shop.example, which can't be had.
 * JDK HTTP server and fastjson; the data lives in memory, seeded from /shop-seed.json on the class
 * path. Clients reach it through the http.proxyHost / http.proxyPort settings, so a request target
 * may be a full URL: it routes on the path. A refused request answers non-2xx with
 * {"message": "..."}. Verification codes are printed to System.out in place of a text message.
 * Staff-only actions (solveFeedback, paymentArrived, setOrderStatus) are Java methods, not endpoints.
 * The sign parameter of the requests is not checked.
 */
package example.shop.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ShopServer {
    private static final String HOST = "http://api.shop.example";
    private static final long DAY = 24L * 3600 * 1000;
    private static final String DAY_FORMAT = "yyyy-MM-dd", TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Complaint status labels by status_id; 3 is "solved, please confirm". */
    private static final String[] FEEDBACK_LABELS = {"", "待处理", "处理中", "已处理，请确认", "已完成"};

    private final HttpServer http;
    /** The seed plus everything saved since: shops, orders, ticket_orders, feedbacks, suggestions. */
    private final JSONObject db;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final List<byte[]> uploads = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new Random();

    private ShopServer() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("/shop-seed.json")) {
            db = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
        }
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh seed data on 127.0.0.1 on a free port. */
    public static ShopServer start() {
        try {
            return new ShopServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live data, for tests to look at (shortage reports, suggestions, ...). */
    public JSONObject data() {
        return db;
    }

    /** The last verification code sent to a mobile for a purpose ("register" or "retrieve"). */
    public synchronized String code(String mobile, String type) {
        return codes.get(mobile + "/" + type);
    }

    /** Staff: a complaint is solved and waits for the shop to confirm. */
    public synchronized void solveFeedback(String fdId, String solve) {
        JSONObject f = find(db.getJSONArray("feedbacks"), "fd_id", fdId);
        if (f == null) throw new IllegalArgumentException("no complaint " + fdId);
        f.put("solve", solve);
        setFeedback(f, 3);
    }

    /** Staff: the payment of an order or of a ticket purchase has arrived. */
    public synchronized void paymentArrived(String ordernumber) {
        JSONObject o = find(db.getJSONArray("ticket_orders"), "ordernumber", ordernumber);
        if (o == null) o = order(ordernumber);
        if (o.getIntValue("status") != 5) throw new IllegalStateException(ordernumber + " is not waiting for payment");
        o.put("status", 10);
        if (!o.containsKey("items")) {
            o.put("paid", o.get("summoney"));
            takeFromCart(o);
            return;
        }
        JSONObject shop = shopById(o.getString("shop_id"));
        for (Object x : o.getJSONArray("items")) {
            JSONObject item = (JSONObject) x, t = ticket(item.getString("pid"));
            add(shop.getJSONObject("tickets"), t.getString("pid"), item.getIntValue("amount"));
            add(t, "sold", item.getIntValue("amount"));
            shop.getJSONArray("buys").add(obj("pid", t.get("pid"), "nums", item.get("amount"), "datetime", date(TIME_FORMAT, now())));
        }
    }

    /** Staff: moves an order on (20 reviewed, 50 dispatched, ...). */
    public synchronized void setOrderStatus(String ordernumber, int status) {
        order(ordernumber).put("status", status);
    }

    private void load() {
        JSONObject campaign = db.getJSONObject("campaign");
        campaign.put("start", now() + campaign.getLongValue("start_days") * DAY);
        campaign.put("end", now() + campaign.getLongValue("end_days") * DAY);
        for (Object b : db.getJSONArray("brands")) {
            for (Object c : ((JSONObject) b).getJSONArray("classes")) {
                for (Object x : ((JSONObject) c).getJSONArray("products")) {
                    products.put(((JSONObject) x).getString("pid"), (JSONObject) x);
                }
            }
        }
        for (String key : new String[]{"orders", "ticket_orders", "feedbacks", "suggestions"}) db.put(key, new JSONArray());
        for (Object x : db.getJSONArray("shops")) newShop((JSONObject) x);
        // The demo history goes through the same code as the app's requests.
        for (Object x : db.getJSONArray("demo_orders")) {
            JSONObject s = (JSONObject) x;
            Map<String, String> p = new HashMap<>();
            for (String key : s.keySet()) p.put(key, s.getString(key));
            p.put("delivertime", date(DAY_FORMAT, now() + DAY));
            JSONObject o = saveOrder(shopById(s.getString("shop_id")), p);
            if (s.getIntValue("status") == 80) {
                cancel(o);
                continue;
            }
            if (s.getIntValue("status") > 5) o.put("paid", o.get("summoney"));
            o.put("status", s.getIntValue("status"));
            for (String key : new String[]{"vehiclenumber", "drivername", "drivermobile"}) o.put(key, s.getString(key));
        }
        for (Object x : db.getJSONArray("demo_feedbacks")) {
            JSONObject s = (JSONObject) x, o = db.getJSONArray("orders").getJSONObject(s.getIntValue("order"));
            JSONArray imgs = s.containsKey("imgs") ? s.getJSONArray("imgs") : new JSONArray();
            JSONObject f = addFeedback(shopById(o.getString("shop_id")), o.getString("order_id"), s.getString("product_id"),
                    s.getString("batch"), s.getString("problem"), imgs);
            f.put("solve", s.getString("solve"));
            setFeedback(f, s.getIntValue("status_id"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json;charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("/img/")) {
                type = "image/png";
                out = placeholder(path);
            } else if (path.startsWith("/upload/")) {
                out = upload(path);
                type = out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg";
            } else if (path.startsWith("/page/")) {
                type = "text/html;charset=utf-8";
                out = ("<html><body><h3>" + path.substring(6) + "</h3><p>示例页面</p></body></html>").getBytes(UTF_8);
            } else {
                Map<String, String> p = new HashMap<>();
                List<byte[]> files = new ArrayList<>();
                form(ex.getRequestURI().getRawQuery(), p);
                byte[] body = ex.getRequestBody().readAllBytes();
                String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (contentType.startsWith("multipart/")) multipart(body, contentType, p, files);
                else form(new String(body, UTF_8), p);
                Object result;
                synchronized (this) {
                    result = route(path, p, files);
                }
                out = json(result);
            }
        } catch (Refused e) {
            status = e.status;
            out = json(obj("message", e.getMessage()));
        } catch (JSONException | NumberFormatException | ClassCastException e) {
            status = 400;
            out = json(obj("message", "参数格式不正确"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = json(obj("message", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(String path, Map<String, String> p, List<byte[]> files) {
        switch (path) {
            // accounts
            case "/v1/default/preload":
                return db.getJSONArray("cities");
            case "/v1/default/login": {
                JSONObject shop = find(db.getJSONArray("shops"), "mobile", req(p, "account"));
                if (shop == null || !shop.getString("password").equals(req(p, "password"))) throw no(400, "账号或密码错误");
                return obj("shop_id", shop.get("shop_id"), "message", "登录成功");
            }
            case "/v1/default/code": {
                String mobile = req(p, "mobile"), type = req(p, "type");
                boolean known = find(db.getJSONArray("shops"), "mobile", mobile) != null;
                if (!mobile.matches("1\\d{10}")) throw no(400, "手机号格式不正确");
                if (!type.equals("register") && !type.equals("retrieve")) throw no(400, "验证码类型不正确");
                if (type.equals("register") && known) throw no(400, "该手机号已注册");
                if (type.equals("retrieve") && !known) throw no(400, "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile + "/" + type, code);
                System.out.println("[ShopServer] SMS to " + mobile + " (" + type + "): verification code " + code);
                return obj("success", "验证码已发送");
            }
            case "/v1/default/verifycode": {
                String mobile = req(p, "mobile");
                if (!req(p, "code").equals(codes.get(mobile + "/register"))) throw no(400, "验证码不正确");
                verified.add(mobile);
                return obj("success", "验证成功");
            }
            case "/v1/default/register": {
                String mobile = req(p, "mobile");
                JSONArray shops = db.getJSONArray("shops");
                if (!verified.contains(mobile) && (p.get("code") == null || !p.get("code").equals(codes.get(mobile + "/register")))) {
                    throw no(400, "验证码不正确");
                }
                if (find(shops, "mobile", mobile) != null) throw no(400, "该手机号已注册");
                JSONObject city = find(db.getJSONArray("cities"), "city_id", req(p, "city_id"));
                if (city == null) throw no(400, "请选择城市");
                JSONArray labels = JSON.parseArray(p.getOrDefault("labels", "[]"));
                for (Object l : labels) {
                    if (find(city.getJSONArray("labels"), "label_id", String.valueOf(l)) == null) throw no(400, "门店标签不正确");
                }
                if (labels.size() > 4) throw no(400, "最多只能选4个标签");
                JSONObject shop = obj("shop_id", String.valueOf(shops.size() + 1), "mobile", mobile, "password", req(p, "password"),
                        "name", req(p, "name"), "linkman", req(p, "linkman"), "address", req(p, "address"),
                        "city_id", city.get("city_id"), "labels", labels);
                shops.add(newShop(shop));
                verified.remove(mobile);
                codes.remove(mobile + "/register");
                return obj("shop_id", shop.get("shop_id"), "message", "注册成功");
            }
            case "/v1/default/retrieve": {
                String mobile = req(p, "mobile");
                if (!req(p, "code").equals(codes.get(mobile + "/retrieve"))) throw no(400, "验证码不正确");
                find(db.getJSONArray("shops"), "mobile", mobile).put("password", req(p, "new_password"));
                codes.remove(mobile + "/retrieve");
                return obj("success", "密码已重置，请登录");
            }
            case "/v1/default/updateinfo": {
                JSONObject shop = shop(p);
                if (!shop.getString("password").equals(p.get("oldpassword"))) throw no(400, "原密码不正确");
                shop.put("password", req(p, "password"));
                return obj("message", "密码修改成功");
            }
            case "/v1/shop/home": {
                JSONObject shop = shop(p), city = find(db.getJSONArray("cities"), "city_id", shop.getString("city_id"));
                return obj("shop_id", shop.get("shop_id"), "name", shop.get("name"), "linkman", shop.get("linkman"),
                        "mobile", shop.get("mobile"), "address", shop.get("address"), "city_name", city.get("city_name"));
            }
            case "/v1/shop/scanning":
                shop(p).put("broker_id", req(p, "broker_id"));
                return obj("message", "绑定成功");
            case "/v1/info/appfeedback": {
                JSONObject shop = shop(p);
                if (!req(p, "type").matches("[123]")) throw no(400, "请选择反馈类型");
                db.getJSONArray("suggestions").add(obj("shop_id", shop.get("shop_id"), "type", p.get("type"), "content", req(p, "content"),
                        "app_version", p.get("app_version"), "mobile_info", p.get("mobile_info"), "datetime", date(TIME_FORMAT, now())));
                return obj("message", "感谢您的反馈");
            }
            // products and cart
            case "/v1/info/main": {
                JSONObject shop = guest(p);
                JSONArray labels = new JSONArray(), brands = new JSONArray();
                for (Object x : db.getJSONArray("brands")) {
                    JSONObject brand = (JSONObject) x;
                    JSONArray list = new JSONArray();
                    for (Object c : brand.getJSONArray("classes")) {
                        for (Object pr : ((JSONObject) c).getJSONArray("products")) list.add(view(shop, (JSONObject) pr));
                    }
                    labels.add(obj("label_name", brand.get("brandname"), "label_img", brand.get("img")));
                    brands.add(obj("brandname", brand.get("brandname"), "brandproduct", list));
                }
                return obj("labels", labels, "banners", db.get("banners"), "products", brands, "tickets", campaign());
            }
            case "/v1/info/products": {
                JSONObject shop = guest(p);
                JSONArray brands = new JSONArray();
                for (Object x : db.getJSONArray("brands")) {
                    JSONArray classes = new JSONArray();
                    for (Object c : ((JSONObject) x).getJSONArray("classes")) {
                        JSONArray list = new JSONArray();
                        for (Object pr : ((JSONObject) c).getJSONArray("products")) list.add(view(shop, (JSONObject) pr));
                        classes.add(obj("producttypename", ((JSONObject) c).get("producttypename"), "producttypeproduct", list));
                    }
                    brands.add(obj("brandname", ((JSONObject) x).get("brandname"), "brandproduct", classes));
                }
                return brands;
            }
            case "/v1/info/productsearch": {
                JSONObject shop = shop(p);
                // by name, as typed: the app marks the keyword inside each result's name
                String keyword = p.getOrDefault("keyword", "").trim();
                JSONArray list = new JSONArray();
                for (JSONObject pr : products.values()) {
                    if (!keyword.isEmpty() && pr.getString("pname").contains(keyword)) list.add(view(shop, pr));
                }
                return list;
            }
            case "/v1/info/productcollection": {
                JSONObject shop = shop(p);
                String pid = req(p, "product_id");
                JSONArray collects = shop.getJSONArray("collects");
                if (!products.containsKey(pid)) throw no(404, "商品不存在");
                if ("1".equals(p.get("type"))) {
                    if (!collects.contains(pid)) collects.add(pid);
                    return obj("message", "收藏成功");
                }
                if (!"2".equals(p.get("type"))) throw no(400, "操作类型不正确");
                collects.remove(pid);
                return obj("message", "已取消收藏");
            }
            case "/v1/info/cartsave": {
                JSONObject shop = shop(p);
                JSONArray cart = new JSONArray();
                for (Object x : JSON.parseArray(req(p, "cart"))) {
                    JSONObject item = (JSONObject) x, pr = product(item.getString("pid"));
                    JSONArray formats = new JSONArray();
                    for (Object y : item.getJSONArray("formats")) {
                        JSONObject f = (JSONObject) y;
                        if (find(pr.getJSONArray("formats"), "pf_id", f.getString("pf_id")) == null) throw no(400, "规格不存在");
                        if (f.getIntValue("amount") > 0) formats.add(obj("pf_id", f.get("pf_id"), "amount", f.getIntValue("amount")));
                    }
                    if (!formats.isEmpty()) cart.add(obj("pid", pr.get("pid"), "formats", formats));
                }
                shop.put("cart", cart);
                return obj("success", "购物车已保存");
            }
            case "/v1/info/cart": {
                JSONObject shop = shop(p);
                JSONArray list = new JSONArray();
                for (Object x : shop.getJSONArray("cart")) {
                    JSONObject v = view(shop, product(((JSONObject) x).getString("pid")));
                    v.getJSONArray("formats").removeIf(f -> ((JSONObject) f).getIntValue("amount") <= 0);
                    list.add(v);
                }
                return obj("discount_info", db.getJSONObject("discount").get("info"), "products", list);
            }
            case "/v1/info/cartdelete": {
                JSONObject shop = shop(p);
                Set<String> pids = new HashSet<>();
                for (String pid : req(p, "cart").replaceAll("[\\[\\]\"\\s]", "").split(",")) pids.add(pid);
                shop.getJSONArray("cart").removeIf(x -> pids.contains(((JSONObject) x).getString("pid")));
                return obj("success", "删除成功");
            }
            // orders
            case "/v1/order/delivery": {
                JSONObject shop = shop(p);
                JSONArray days = new JSONArray();
                for (int i = 1; i <= db.getIntValue("deliver_days"); i++) days.add(date(DAY_FORMAT, now() + i * DAY));
                return obj("linkman", shop.get("linkman"), "mobile", shop.get("mobile"), "address", shop.get("address"),
                        "delivertime", days, "deliver", db.getJSONArray("delivers"));
            }
            case "/v1/order/preorder":
                return preview(shop(p), p);
            case "/v1/order/save": {
                req(p, "delivertime");
                JSONObject o = saveOrder(shop(p), p);
                return obj("order_id", o.get("order_id"), "ordernumber", o.get("ordernumber"), "money", o.get("summoney"));
            }
            case "/v1/order/list": {
                String shopId = shop(p).getString("shop_id");
                int type = Integer.parseInt(req(p, "type"));
                if (type < 1 || type > 4) throw no(400, "订单类型不正确");
                JSONArray list = new JSONArray();
                for (Object x : db.getJSONArray("orders")) {
                    int s = ((JSONObject) x).getIntValue("status");
                    boolean match = type == 4 || type == 1 && s == 5 || type == 2 && s >= 10 && s <= 50 || type == 3 && s == 60;
                    if (match && shopId.equals(((JSONObject) x).get("shop_id"))) list.add(0, x);
                }
                return list;
            }
            case "/v1/order/detail":
                return ownOrder(shop(p), req(p, "order_id"));
            case "/v1/order/topay": {
                JSONObject o = unpaid(req(p, "ordernumber"));
                return obj("order_id", o.get("order_id"), "ordernumber", o.get("ordernumber"), "money", money(due(o)));
            }
            case "/v1/order/pay": {
                JSONObject o = unpaid(req(p, "ordernumber"));
                if (!p.getOrDefault("paytype", "").matches(".*\\b2[12]\\b.*")) throw no(400, "请选择支付方式");
                o.put("paytype", p.get("paytype"));
                if (due(o).signum() <= 0) {
                    o.put("status", 10);
                    takeFromCart(o);
                }
                return obj("ordernumber", o.get("ordernumber"), "pay_money", due(o));
            }
            case "/v1/order/cancel":
                cancel(order(req(p, "ordernumber")));
                return obj("message", "订单已取消");
            case "/v1/order/complete": {
                JSONObject o = order(req(p, "ordernumber"));
                if (o.getIntValue("status") != 50) throw no(400, "订单尚未配货，不能确认收货");
                o.put("status", 60);
                return obj("message", "已确认收货");
            }
            case "/v1/order/getProduct": {
                JSONObject o = orderById(req(p, "order_id"));
                if (o.getIntValue("status") != 50 && o.getIntValue("status") != 60) throw no(400, "订单尚未配货");
                JSONArray list = new JSONArray();
                for (Object x : o.getJSONArray("productdata")) {
                    JSONObject line = (JSONObject) x;
                    list.add(obj("sop_id", line.get("sop_id"), "pname", line.get("name"), "amount", line.get("amount")));
                }
                return list;
            }
            case "/v1/order/outOrder": {
                JSONObject o = orderById(req(p, "order_id"));
                JSONArray report = JSON.parseArray(req(p, "outproducts"));
                for (Object x : report) {
                    JSONObject item = (JSONObject) x, line = find(o.getJSONArray("productdata"), "sop_id", item.getString("sop_id"));
                    if (line == null) throw no(400, "订单中没有该商品");
                    int amount = item.getIntValue("amount");
                    if (amount <= 0 || amount > line.getIntValue("amount")) throw no(400, "缺货数量不能超过购买数量");
                }
                if (report.isEmpty()) throw no(400, "请选择缺货产品数量");
                o.getJSONArray("shortages").add(obj("remark", p.getOrDefault("remark", ""), "products", report, "datetime", date(TIME_FORMAT, now())));
                return obj("message", "缺货已上报");
            }
            // complaints
            case "/v1/feedback/apply": {
                JSONObject o = ownOrder(shop(p), req(p, "order_id"));
                if (o.getIntValue("status") != 60) throw no(400, "订单完成后才能申请售后");
                JSONArray list = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (Object x : o.getJSONArray("productdata")) {
                    JSONObject line = (JSONObject) x;
                    if (seen.add(line.getString("pid"))) list.add(obj("product_id", line.getIntValue("pid"), "product_name", line.get("name")));
                }
                return obj("products", list);
            }
            case "/v1/feedback/save": {
                JSONObject shop = shop(p);
                JSONArray imgs = new JSONArray();
                for (byte[] file : files) {
                    uploads.add(file);
                    imgs.add(HOST + "/upload/" + (uploads.size() - 1));
                }
                addFeedback(shop, req(p, "order_id"), req(p, "product_id"), req(p, "batch"), req(p, "problem"), imgs);
                return obj("message", "提交成功");
            }
            case "/v1/feedback/list": {
                String shopId = shop(p).getString("shop_id");
                JSONArray list = new JSONArray();
                for (Object x : db.getJSONArray("feedbacks")) if (shopId.equals(((JSONObject) x).get("shop_id"))) list.add(0, x);
                return list;
            }
            case "/v1/feedback/detail":
                return ownFeedback(shop(p), req(p, "fd_id"));
            case "/v1/feedback/fbconfirm": {
                JSONObject f = ownFeedback(shop(p), req(p, "fd_id"));
                if (f.getIntValue("status_id") != 3) throw no(400, "该售后尚未处理完成");
                setFeedback(f, 4);
                return obj("message", "确认成功");
            }
            // pre-sale tickets
            case "/v1/ticket/sale":
                shop(p);
                return campaign();
            case "/v1/ticket/pay": {
                JSONObject shop = shop(p);
                if (campaign().getIntValue("status") != 2) throw no(400, "活动未在进行中");
                JSONArray items = new JSONArray();
                BigDecimal sum = BigDecimal.ZERO;
                for (Object x : JSON.parseArray(req(p, "pfks"))) {
                    JSONObject item = (JSONObject) x, t = ticket(item.getString("pid"));
                    int amount = item.getIntValue("amount");
                    if (amount < t.getIntValue("format")) throw no(400, t.getString("name") + "不足起购量" + t.getString("format"));
                    if (amount > t.getIntValue("stock") - t.getIntValue("sold")) throw no(400, t.getString("name") + "库存不足");
                    items.add(obj("pid", t.get("pid"), "amount", amount));
                    sum = sum.add(m(t.getString("price")).multiply(BigDecimal.valueOf(amount)));
                }
                if (items.isEmpty()) throw no(400, "请选择提货券");
                JSONArray orders = db.getJSONArray("ticket_orders");
                String number = "PT" + date("yyyyMMdd", now()) + String.format("%04d", orders.size() + 1);
                orders.add(obj("ordernumber", number, "shop_id", shop.get("shop_id"), "paytype", p.get("paytype"), "items", items,
                        "money", money(sum), "status", 5, "datetime", date(TIME_FORMAT, now())));
                return obj("ordernumber", number, "pay_money", sum.setScale(2, RoundingMode.HALF_UP));
            }
            case "/v1/ticket/list": {
                JSONObject owned = shop(p).getJSONObject("tickets");
                JSONArray list = new JSONArray();
                for (Object x : db.getJSONObject("campaign").getJSONArray("products")) {
                    JSONObject t = (JSONObject) x;
                    if (owned.containsKey(t.getString("pid"))) {
                        list.add(obj("pft_id", t.get("pid"), "pft_name", t.get("name"), "amount", owned.getString(t.getString("pid"))));
                    }
                }
                return list;
            }
            case "/v1/ticket/detail": {
                JSONObject shop = shop(p);
                String pid = req(p, "pft_id"), type = req(p, "type");
                if (!type.equals("1") && !type.equals("2")) throw no(400, "记录类型不正确");
                JSONArray list = new JSONArray();
                for (Object x : shop.getJSONArray(type.equals("1") ? "consumes" : "buys")) {
                    if (pid.equals(((JSONObject) x).getString("pid"))) list.add(0, x);
                }
                return list;
            }
            case "/v1/article/list":
                return db.getJSONArray("articles");
            default:
                throw no(404, "接口不存在");
        }
    }

    /** Goods, delivery fee, discount, ticket deduction and total of the products sent. */
    private JSONObject preview(JSONObject shop, Map<String, String> p) {
        JSONObject deliver = find(db.getJSONArray("delivers"), "id", p.get("deliver_id"));
        if (deliver == null) throw no(400, "请选择配送方式");
        JSONArray lines = new JSONArray(), tickets = new JSONArray();
        BigDecimal goods = BigDecimal.ZERO, deduction = BigDecimal.ZERO;
        Map<String, Integer> ticketsLeft = new HashMap<>();
        for (Object x : JSON.parseArray(req(p, "products"))) {
            JSONObject item = (JSONObject) x, pr = product(item.getString("pid"));
            for (Object y : item.getJSONArray("formats")) {
                JSONObject f = find(pr.getJSONArray("formats"), "pf_id", ((JSONObject) y).getString("pf_id"));
                int amount = ((JSONObject) y).getIntValue("amount");
                if (f == null) throw no(400, "规格不存在");
                if (amount <= 0) continue;
                if (!"1".equals(f.getString("status_id"))) throw no(400, pr.getString("pname") + f.getString("status_label"));
                if (amount > buyAmount(shop, f)) throw no(400, pr.getString("pname") + "超出可购数量");
                BigDecimal price = m(f.getString("sell_price")), sum = price.multiply(BigDecimal.valueOf(amount));
                goods = goods.add(sum);
                lines.add(obj("pid", pr.get("pid"), "pf_id", f.get("pf_id"), "name", pr.get("pname"), "format", f.get("format"),
                        "amount", amount, "unit", f.get("sell_unit"), "money", money(sum)));
                // tickets the shop owns for this format pay for it, one unit each
                JSONObject t = ticketFor(f.getString("pf_id"));
                if (t == null) continue;
                String tid = t.getString("pid");
                int used = Math.min(amount, ticketsLeft.computeIfAbsent(tid, k -> owned(shop, k)));
                if (used <= 0) continue;
                ticketsLeft.put(tid, ticketsLeft.get(tid) - used);
                BigDecimal value = price.multiply(BigDecimal.valueOf(used));
                deduction = deduction.add(value);
                tickets.add(obj("pid", tid, "name", t.get("name"), "amount", used, "money", money(value)));
            }
        }
        if (lines.isEmpty()) throw no(400, "请选择商品");
        JSONObject discount = db.getJSONObject("discount");
        BigDecimal fee = goods.compareTo(m(deliver.getString("free_over"))) >= 0 ? BigDecimal.ZERO : m(deliver.getString("fee"));
        BigDecimal off = goods.compareTo(m(discount.getString("threshold"))) >= 0 ? m(discount.getString("minus")) : BigDecimal.ZERO;
        BigDecimal total = goods.add(fee).subtract(off).subtract(deduction).max(BigDecimal.ZERO);
        return obj("linkman", shop.get("linkman"), "mobile", shop.get("mobile"), "address", shop.get("address"),
                "productmoney", money(goods), "delivermoney", money(fee), "discountmoney", money(off), "pfk_money", money(deduction),
                "summoney", money(total), "productdata", lines, "foodticket", tickets);
    }

    /** Saves an unpaid order and takes the tickets it uses from the shop. */
    private JSONObject saveOrder(JSONObject shop, Map<String, String> p) {
        JSONObject o = preview(shop, p), deliver = find(db.getJSONArray("delivers"), "id", p.get("deliver_id"));
        JSONArray orders = db.getJSONArray("orders");
        String id = String.valueOf(orders.size() + 1), number = "SO" + date("yyyyMMdd", now()) + String.format("%04d", orders.size() + 1);
        o.putAll(obj("order_id", id, "ordernumber", number, "shop_id", shop.get("shop_id"), "status", 5,
                "delivertype_id", deliver.get("id"), "delivertype_label", deliver.get("type"), "delivertime", p.get("delivertime"),
                "remark", p.getOrDefault("remark", ""), "vehiclenumber", "", "drivername", "", "drivermobile", "",
                "datetime", date(TIME_FORMAT, now()), "paid", "0.00", "shortages", new JSONArray()));
        // the names the order list and the order detail read
        o.put("money", o.get("summoney"));
        o.put("pft_money", o.get("pfk_money"));
        o.put("foodtickets", o.get("foodticket"));
        int i = 0;
        for (Object x : o.getJSONArray("productdata")) ((JSONObject) x).put("sop_id", id + "_" + ++i);
        for (Object x : o.getJSONArray("foodticket")) {
            JSONObject t = (JSONObject) x;
            add(shop.getJSONObject("tickets"), t.getString("pid"), -t.getIntValue("amount"));
            shop.getJSONArray("consumes").add(obj("pid", t.get("pid"), "nums", t.get("amount"), "datetime", o.get("datetime"),
                    "order_id", id, "ordernumber", number));
        }
        orders.add(o);
        return o;
    }

    /** A paid order's goods leave the shop's cart. */
    private void takeFromCart(JSONObject o) {
        JSONArray cart = shopById(o.getString("shop_id")).getJSONArray("cart");
        for (Object x : o.getJSONArray("productdata")) {
            JSONObject line = (JSONObject) x, item = find(cart, "pid", line.getString("pid"));
            if (item == null) continue;
            item.getJSONArray("formats").removeIf(f -> line.get("pf_id").equals(((JSONObject) f).get("pf_id")));
            if (item.getJSONArray("formats").isEmpty()) cart.remove(item);
        }
    }

    /** Cancels an unpaid order and gives its tickets back. */
    private void cancel(JSONObject o) {
        if (o.getIntValue("status") != 5) throw no(400, "订单当前状态不能取消");
        JSONObject shop = shopById(o.getString("shop_id"));
        shop.getJSONArray("consumes").removeIf(c -> o.get("order_id").equals(((JSONObject) c).get("order_id")));
        for (Object x : o.getJSONArray("foodticket")) {
            add(shop.getJSONObject("tickets"), ((JSONObject) x).getString("pid"), ((JSONObject) x).getIntValue("amount"));
        }
        o.put("status", 80);
    }

    private JSONObject addFeedback(JSONObject shop, String orderId, String pid, String batch, String problem, JSONArray imgs) {
        JSONObject o = ownOrder(shop, orderId), line = find(o.getJSONArray("productdata"), "pid", pid);
        if (o.getIntValue("status") != 60) throw no(400, "订单完成后才能申请售后");
        if (line == null) throw no(400, "请选择问题产品");
        JSONArray feedbacks = db.getJSONArray("feedbacks");
        JSONObject f = obj("fd_id", String.valueOf(feedbacks.size() + 1), "shop_id", shop.get("shop_id"), "order_id", orderId,
                "ordernumber", o.get("ordernumber"), "product_id", pid, "product", line.get("name"), "batch", batch,
                "problem", problem, "imgs", imgs, "solve", "", "back_date", date(DAY_FORMAT, now()));
        setFeedback(f, 1);
        feedbacks.add(f);
        return f;
    }

    private static void setFeedback(JSONObject f, int status) {
        f.put("status_id", status);
        f.put("status_label", FEEDBACK_LABELS[status]);
    }

    /** The campaign as the app reads it: status 1 not started, 2 running, 3 ended. */
    private JSONObject campaign() {
        JSONObject c = db.getJSONObject("campaign");
        long now = now(), start = c.getLongValue("start"), end = c.getLongValue("end");
        int status = now < start ? 1 : now < end ? 2 : 3;
        JSONArray list = new JSONArray();
        for (Object x : c.getJSONArray("products")) {
            JSONObject t = new JSONObject(new LinkedHashMap<>((JSONObject) x));
            int stock = t.getIntValue("stock"), sold = t.getIntValue("sold");
            boolean open = status == 2 && sold < stock;
            t.put("sold_percentage", stock == 0 ? 100 : sold * 100 / stock);
            t.put("status_id", open ? 2 : 1);
            t.put("status_label", open ? "抢购中" : status == 1 ? "未开始" : status == 3 ? "已结束" : "已售罄");
            list.add(t);
        }
        return obj("status", status, "time_left", status == 2 ? (int) ((end - now) / 1000) : 0,
                "start_time", date(TIME_FORMAT, start), "end_time", date(TIME_FORMAT, end), "products", list);
    }

    /** A product as one shop sees it: collected or not, its cart amounts and what it may buy. */
    private JSONObject view(JSONObject shop, JSONObject pr) {
        JSONObject v = new JSONObject(new LinkedHashMap<>(pr));
        String pid = pr.getString("pid");
        v.put("collect", shop != null && shop.getJSONArray("collects").contains(pid) ? 1 : 0);
        JSONArray formats = new JSONArray();
        for (Object x : pr.getJSONArray("formats")) {
            JSONObject f = new JSONObject(new LinkedHashMap<>((JSONObject) x)), item = null;
            if (shop != null) item = find(shop.getJSONArray("cart"), "pid", pid);
            JSONObject inCart = item == null ? null : find(item.getJSONArray("formats"), "pf_id", f.getString("pf_id"));
            f.put("amount", inCart == null ? 0 : inCart.getIntValue("amount"));
            f.put("buy_amount", buyAmount(shop, f));
            formats.add(f);
        }
        v.put("formats", formats);
        return v;
    }

    /** buy_amount 0 marks a format sold only against pre-sale tickets: the shop may buy as many as it owns. */
    private int buyAmount(JSONObject shop, JSONObject format) {
        JSONObject t = ticketFor(format.getString("pf_id"));
        int amount = format.getIntValue("buy_amount");
        return amount == 0 && t != null ? owned(shop, t.getString("pid")) : amount;
    }

    private static int owned(JSONObject shop, String ticketId) {
        return shop == null ? 0 : shop.getJSONObject("tickets").getIntValue(ticketId);
    }

    private JSONObject ticket(String pid) {
        JSONObject t = find(db.getJSONObject("campaign").getJSONArray("products"), "pid", pid);
        if (t == null) throw no(404, "提货券不存在");
        return t;
    }

    private JSONObject ticketFor(String pfId) {
        return find(db.getJSONObject("campaign").getJSONArray("products"), "pf_id", pfId);
    }

    private JSONObject product(String pid) {
        JSONObject pr = products.get(pid);
        if (pr == null) throw no(404, "商品不存在");
        return pr;
    }

    private JSONObject newShop(JSONObject shop) {
        for (String key : new String[]{"labels", "collects", "cart", "buys", "consumes"}) shop.putIfAbsent(key, new JSONArray());
        JSONObject tickets = new JSONObject();
        for (Object b : shop.getJSONArray("buys")) add(tickets, ((JSONObject) b).getString("pid"), ((JSONObject) b).getIntValue("nums"));
        shop.put("tickets", tickets);
        return shop;
    }

    /** The shop named by shop_id; refused when not logged in. */
    private JSONObject shop(Map<String, String> p) {
        JSONObject shop = guest(p);
        if (shop == null) throw no(401, "请先登录");
        return shop;
    }

    private JSONObject guest(Map<String, String> p) {
        return find(db.getJSONArray("shops"), "shop_id", p.get("shop_id"));
    }

    private JSONObject shopById(String id) {
        return find(db.getJSONArray("shops"), "shop_id", id);
    }

    private JSONObject order(String ordernumber) {
        JSONObject o = find(db.getJSONArray("orders"), "ordernumber", ordernumber);
        if (o == null) throw no(404, "订单不存在");
        return o;
    }

    private JSONObject orderById(String id) {
        JSONObject o = find(db.getJSONArray("orders"), "order_id", id);
        if (o == null) throw no(404, "订单不存在");
        return o;
    }

    private JSONObject ownOrder(JSONObject shop, String id) {
        JSONObject o = orderById(id);
        if (!shop.get("shop_id").equals(o.get("shop_id"))) throw no(404, "订单不存在");
        return o;
    }

    private JSONObject unpaid(String ordernumber) {
        JSONObject o = order(ordernumber);
        if (o.getIntValue("status") != 5) throw no(400, "订单不是待支付状态");
        return o;
    }

    private static BigDecimal due(JSONObject o) {
        return m(o.getString("summoney")).subtract(m(o.getString("paid"))).setScale(2, RoundingMode.HALF_UP);
    }

    private JSONObject ownFeedback(JSONObject shop, String id) {
        JSONObject f = find(db.getJSONArray("feedbacks"), "fd_id", id);
        if (f == null || !shop.get("shop_id").equals(f.get("shop_id"))) throw no(404, "售后记录不存在");
        return f;
    }

    private byte[] upload(String path) {
        try {
            return uploads.get(Integer.parseInt(path.substring(8)));
        } catch (RuntimeException e) {
            throw no(404, "图片不存在");
        }
    }

    /** A small solid PNG whose colour follows the image name, so different pictures look different. */
    private synchronized byte[] placeholder(String name) {
        return images.computeIfAbsent(name, k -> {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((k.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    /** Text parts go into p, file parts into files. */
    private static void multipart(byte[] body, String contentType, Map<String, String> p, List<byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher m = name.matcher(head);
            if (!m.find()) continue;
            if (head.contains("filename=")) files.add(data.getBytes(ISO_8859_1));
            else p.put(m.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private static String req(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) throw no(400, "缺少参数 " + key);
        return value;
    }

    private static JSONObject find(JSONArray list, String key, Object value) {
        if (value == null) return null;
        for (Object x : list) if (value.toString().equals(((JSONObject) x).getString(key))) return (JSONObject) x;
        return null;
    }

    private static void add(JSONObject counts, String key, int delta) {
        counts.put(key, counts.getIntValue(key) + delta);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static BigDecimal m(String s) {
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String date(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static byte[] json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8);
    }

    private static Refused no(int status, String message) {
        return new Refused(status, message);
    }

    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
