/*
 * Stand-in for WeChat Pay's "unified order" server, which hands out the prepay id of an order
 * (the real one cannot be reached). It opens the order unpaid; the pay itself is done by the
 * WeChat app.
 */
package example.wxpay;

import java.util.UUID;

public final class PrepayService {

    private PrepayService() {
    }

    /** Returns a new prepay id, or null for an order without a trade number or amount. */
    public static String prepay(String appId, String mchId, String outTradeNo, int totalFee, String notifyUrl) {
        // Ignores appId, mchId and notifyUrl, which WeChat Pay's unified order checks.
        if (outTradeNo == null || outTradeNo.isEmpty() || totalFee < 1) {
            return null;
        }
        return "wx" + UUID.randomUUID().toString().replace("-", "");
    }
}
