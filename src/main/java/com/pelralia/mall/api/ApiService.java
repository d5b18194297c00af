/*
 * Builds and sends every request the app makes to the shop backend, each method issuing one GET or
 * POST through the shared OkHttpUtils client and handing the raw response to the caller's
 * Callback, such as the JSON callbacks in this package. Every method first cancels any pending
 * request with the same tag, so reusing a tag means only the latest call of that kind reaches its
 * callback. Each endpoint sends its own fixed version parameter. Order, ticket, code and account
 * changes add a seconds timestamp and an MD5 sign over an alphabetically ordered subset of their
 * fields, framed by the app id and secret.
 */
package com.pelralia.mall.api;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelralia.mall.util.Md5Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

public class ApiService {

    @Nullable
    private static ApiService instance = null;

    private ApiService() {
    }

    @Nullable
    public static ApiService getInstance() {
        // Created on first use and then reused. The object holds no fields of its own, so every
        // method works only through OkHttpUtils.
        if (instance == null) {
            instance = new ApiService();
        }
        return instance;
    }

    //活动预加载图
    public void preload(@NonNull String requestTag, Callback callback) {
        // Cancelling first drops an earlier request still in flight under this tag. The callbacks
        // in this package skip their error toast when call.isCanceled(), so a superseded request
        // fails silently.
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/default/preload")
                .tag(requestTag)
                .addParams("version", "v1")
                .build()
                .execute(callback);
    }

    /**
     * Fetches a shop's home data by shop_id; as with every GET here, the parameters are added to
     * the request URL.
     */
    public void getShopHome(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/shop/home")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Sends version v3, unlike the v1 shop home call, though it takes the same single shop_id.
     */
    public void getMainInfo(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/info/main")
                .tag(requestTag)
                .addParams("version", "v3")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Shares its parameters with getMainInfo and differs only in the path.
     */
    public void getProducts(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/info/products")
                .tag(requestTag)
                .addParams("version", "v3")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Reusing one tag across repeated searches cancels the previous search, so only the newest
     * keyword's results reach the callback.
     */
    public void searchProducts(@NonNull String requestTag, String shopId, String keyword, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/info/productsearch")
                .tag(requestTag)
                .addParams("version", "v3")
                .addParams("shop_id", shopId)
                .addParams("keyword", keyword)
                .build()
                .execute(callback);
    }

    /**
     * cart is a string built by the caller and posted as a form field; this method neither builds
     * nor checks its format.
     */
    public void saveCart(@NonNull String requestTag, String shopId, String cart, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/info/cartsave")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("cart", cart)
                .build()
                .execute(callback);
    }

    /**
     * Reads the cart with version v3, while saveCart and deleteCart post v1.
     */
    public void getCart(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/info/cart")
                .tag(requestTag)
                .addParams("version", "v3")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Posts the same shop_id and cart fields as saveCart, only to the cartdelete path.
     */
    public void deleteCart(@NonNull String requestTag, String shopId, String cart, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/info/cartdelete")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("cart", cart)
                .build()
                .execute(callback);
    }

    /**
     * Posts the same order fields as saveOrder but with no timestamp or sign; every value,
     * including products, is sent as given.
     */
    public void preOrder(@NonNull String requestTag, String shopId, String deliverTime, String deliverId, String remark, String products, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/preorder")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("shop_id", shopId)
                .addParams("delivertime", deliverTime)
                .addParams("deliver_id", deliverId)
                .addParams("remark", remark)
                .addParams("products", products)
                .build()
                .execute(callback);
    }

    /**
     * The signed string covers deliver_id, delivertime, remark, shop_id and timestamp, in that
     * alphabetical order. products and version are posted but left out of it.
     */
    public void saveOrder(@NonNull String requestTag, String shopId, String deliverTime, String deliverId, String remark, String products, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String deliverid = "&deliver_id=" + deliverId;
        String delivertime = "&delivertime=" + deliverTime;
        String remarkStr = "&remark=" + remark;
        String shopid = "&shop_id=" + shopId;
        // Seconds since the epoch, computed once so that the posted timestamp and the signed one
        // are identical: 12345678 ms becomes "12345".
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        // Each piece already starts with '&', so joining them after the app id yields
        // appid=...&deliver_id=3&delivertime=...&remark=...&shop_id=7&timestamp=12345&appsecret=...
        // A null argument is joined as the text null.
        String input = "appid=YOUR_APP_ID"
                + deliverid
                + delivertime
                + remarkStr
                + shopid
                + time
                + "&appsecret=YOUR_APP_SECRET";
        // The hex MD5 digest of that string is sent as sign, so reordering or renaming any piece
        // changes the digest.
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/save")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("shop_id", shopId)
                .addParams("delivertime", deliverTime)
                .addParams("deliver_id", deliverId)
                .addParams("remark", remark)
                .addParams("products", products)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * An unsigned POST keyed by ordernumber; payType is forwarded as the caller's value.
     */
    public void payOrder(@NonNull String requestTag, String orderId, String payType, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/pay")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("ordernumber", orderId)
                .addParams("paytype", payType)
                .build()
                .execute(callback);
    }

    /**
     * type is forwarded unchanged, and this method places no limit on its values.
     */
    public void getOrderList(@NonNull String requestTag, String shopId, String type, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/order/list")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("type", type)
                .build()
                .execute(callback);
    }

    /**
     * A plain GET listing feedback for one shop, with version v1.
     */
    public void getFeedbackList(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/feedback/list")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Identifies the order by order_id here, while the pay, cancel, topay and complete calls send
     * ordernumber.
     */
    public void getOrderDetail(@NonNull String requestTag, String shopId, String orderId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/order/detail")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("order_id", orderId)
                .build()
                .execute(callback);
    }

    /**
     * Signs only ordernumber and timestamp. With orderId A1 at 12345 seconds, the digest input is
     * appid=...&ordernumber=A1&timestamp=12345&appsecret=...
     */
    public void cancelOrder(@NonNull String requestTag, String orderId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String ordernumber = "&ordernumber=" + orderId;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + ordernumber
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/cancel")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("ordernumber", orderId)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * A GET, unlike payOrder's POST, and it sends only ordernumber.
     */
    public void toPay(@NonNull String requestTag, String orderId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/order/topay")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("ordernumber", orderId)
                .build()
                .execute(callback);
    }

    /**
     * Unlike the signed calls, the timestamp here comes from the caller and is posted unsigned
     * alongside broker_id.
     */
    public void scanShop(@NonNull String requestTag, String shopId, String brokerId, String timestamp, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/shop/scanning")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("broker_id", brokerId)
                .addParams("timestamp", timestamp)
                .build()
                .execute(callback);
    }

    /**
     * Uses GET, with shop_id and order_id added to the URL rather than posted.
     */
    public void applyFeedback(@NonNull String requestTag, String shopId, String orderId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/feedback/apply")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("order_id", orderId)
                .build()
                .execute(callback);
    }

    /**
     * fd_id is forwarded under the same key; confirmFeedback posts the same shop_id and fd_id
     * pair.
     */
    public void getFeedbackDetail(@NonNull String requestTag, String shopId, String fd_id, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/feedback/detail")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("fd_id", fd_id)
                .build()
                .execute(callback);
    }

    /**
     * A plain GET by shop_id with version v1.
     */
    public void saleTicket(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/ticket/sale")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * Signs paytype, shop_id and timestamp; pfks and version are posted but left out of the signed
     * string.
     */
    public void payTicket(@NonNull String requestTag, String shopId, String payType, String pfks, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String paytype = "&paytype=" + payType;
        String shop_id = "&shop_id=" + shopId;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + paytype
                + shop_id
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/ticket/pay")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("shop_id", shopId)
                .addParams("paytype", payType)
                .addParams("pfks", pfks)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * A plain GET by shop_id with version v1.
     */
    public void getTicketList(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/ticket/list")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * pft_id and type are both forwarded as given, with no checks here.
     */
    public void getTicketDetail(@NonNull String requestTag, String shopId, String pft_id, String type, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/ticket/detail")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("pft_id", pft_id)
                .addParams("type", type)
                .build()
                .execute(callback);
    }

    /**
     * A plain GET by shop_id with version v1.
     */
    public void getDelivery(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/order/delivery")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * The signature covers code, mobile, new_password and timestamp in that order, so the new
     * password is both posted and part of the digest input.
     */
    public void retrievePassword(@NonNull String requestTag, String mobile, String code, String newPassword, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String code_str = "&code=" + code;
        String mobile_str = "&mobile=" + mobile;
        String new_password = "&new_password=" + newPassword;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + code_str
                + mobile_str
                + new_password
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/retrieve")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("mobile", mobile)
                .addParams("code", code)
                .addParams("new_password", newPassword)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * type is forwarded unchanged alongside product_id, and the same endpoint is used whatever its
     * value.
     */
    public void collectProduct(@NonNull String requestTag, String shopId, String productId, String type, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/info/productcollection")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("product_id", productId)
                .addParams("type", type)
                .build()
                .execute(callback);
    }

    /**
     * Posts shop_id and fd_id with no sign.
     */
    public void confirmFeedback(@NonNull String requestTag, String shopId, String fd_id, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/feedback/fbconfirm")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("fd_id", fd_id)
                .build()
                .execute(callback);
    }

    /**
     * Takes only order_id, without shop_id.
     */
    public void getOrderProducts(@NonNull String requestTag, String orderId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/order/getProduct")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("order_id", orderId)
                .build()
                .execute(callback);
    }

    /**
     * An unsigned POST by ordernumber.
     */
    public void completeOrder(@NonNull String requestTag, String orderNumber, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/complete")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("ordernumber", orderNumber)
                .build()
                .execute(callback);
    }

    /**
     * out_products is posted under the key outproducts, which has no underscore.
     */
    public void outOrder(@NonNull String requestTag, String orderId, String remark, String out_products, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/order/outOrder")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("order_id", orderId)
                .addParams("remark", remark)
                .addParams("outproducts", out_products)
                .build()
                .execute(callback);
    }

    /**
     * A plain GET by shop_id with version v1.
     */
    public void getArticleList(@NonNull String requestTag, String shopId, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.get()
                .url("http://api.shop.example/v1/article/list")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .build()
                .execute(callback);
    }

    /**
     * An unsigned POST: account and password go as form fields with version v1.
     */
    public void login(@NonNull String requestTag, String account, String password, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/login")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("account", account)
                .addParams("password", password)
                .build()
                .execute(callback);
    }

    /**
     * The signature covers address, city_id, linkman, mobile, name, password and timestamp,
     * alphabetically. labels is posted but left out of the signed string.
     */
    public void register(@NonNull String requestTag, String password, String mobile, String logo, String name, String linkman, String cityId, String address, String labels, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String addressStr = "&address=" + address;
        String city_id = "&city_id=" + cityId;
        String linkmanStr = "&linkman=" + linkman;
        String mobileStr = "&mobile=" + mobile;
        String nameStr = "&name=" + name;
        String passwordStr = "&password=" + password;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + addressStr
                + city_id
                + linkmanStr
                + mobileStr
                + nameStr
                + passwordStr
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/register")
                .tag(requestTag)
                .addParams("version", "v3")
                .addParams("password", password)
                .addParams("mobile", mobile)
                .addParams("name", name)
                .addParams("linkman", linkman)
                .addParams("city_id", cityId)
                .addParams("address", address)
                .addParams("labels", labels)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * Signs mobile, timestamp and type in that order; timestamp comes before type because the
     * pieces are sorted by key.
     */
    public void sendCode(@NonNull String requestTag, String mobile, String type, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String mobile_str = "&mobile=" + mobile;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;
        String type_str = "&type=" + type;

        String input = "appid=YOUR_APP_ID"
                + mobile_str
                + time
                + type_str
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/code")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("mobile", mobile)
                .addParams("type", type)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * Signs code, mobile and timestamp, so the digest changes with every second as well as with
     * the code.
     */
    public void verifyCode(@NonNull String requestTag, String mobile, String code, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String code_str = "&code=" + code;
        String mobile_str = "&mobile=" + mobile;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + code_str
                + mobile_str
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/verifycode")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("mobile", mobile)
                .addParams("code", code)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * Signs oldpassword, password, shop_id and timestamp, and posts them to updateinfo with
     * version v2.
     */
    public void updatePassword(@NonNull String requestTag, String shopId, String oldPassword, String password, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        String oldpassword = "&oldpassword=" + oldPassword;
        String passwordStr = "&password=" + password;
        String shop_id = "&shop_id=" + shopId;
        String timestamp = (System.currentTimeMillis() / 1000) + "";
        String time = "&timestamp=" + timestamp;

        String input = "appid=YOUR_APP_ID"
                + oldpassword
                + passwordStr
                + shop_id
                + time
                + "&appsecret=YOUR_APP_SECRET";
        String sign = Md5Utils.md5Hex(input);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/default/updateinfo")
                .tag(requestTag)
                .addParams("version", "v2")
                .addParams("shop_id", shopId)
                .addParams("oldpassword", oldPassword)
                .addParams("password", password)
                .addParams("timestamp", timestamp)
                .addParams("sign", sign)
                .build()
                .execute(callback);
    }

    /**
     * The caller's version argument is sent as app_version, because the version key already
     * carries the API version v1. mobile_info reads like "brand: model     28: 9", built from the
     * device's Build fields.
     */
    public void submitFeedback(@NonNull String requestTag, String shopId, String type, String content, String version, Callback callback) {
        OkHttpUtils.getInstance().cancelTag(requestTag);

        OkHttpUtils.post()
                .url("http://api.shop.example/v1/info/appfeedback")
                .tag(requestTag)
                .addParams("version", "v1")
                .addParams("shop_id", shopId)
                .addParams("type", type)
                .addParams("content", content)
                .addParams("app_version", version)
                .addParams("mobile_info", Build.BRAND + ": " + Build.MODEL + "     " + Build.VERSION.SDK_INT + ": " + Build.VERSION.RELEASE)
                .build()
                .execute(callback);
    }
}
