// Stand-in for the app's server: plain stand-ins for two outside services, not the real ones.
// QQ sign-in: auth_qq_start issues a one-time exchange code and prints it to stdout as
//   [qq] exchange code=CODE  callback: shuizurili://auth/qq?code=CODE
// and answers an https url on a host that does not exist; auth_qq_exchange accepts only codes
// issued here, once each, and signs in the QQ member of the install id given at start.
// Sponsoring (Alipay): sponsor_create keeps an order in memory with links that point nowhere real;
// sponsor_status always answers "unpaid": nothing here can make an order paid.
package stub;

import static stub.Server.bad;
import static stub.Server.map;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Outside {
    static final Map<String, String> QQ_CODES = new HashMap<>();
    static final Map<String, Map<String, Object>> ORDERS = new HashMap<>();

    static Object qqStart(Server.Req r) {
        if (!r.get("agreement").equals("1")) throw bad("请先同意用户协议");
        String code = Server.hex(12);
        QQ_CODES.put(code, r.get("install_id"));
        System.out.println("[qq] exchange code=" + code + "  callback: shuizurili://auth/qq?code=" + code);
        return map("ok", true, "action", r.action, "message", "请在打开的页面完成 QQ 授权",
            "url", "https://qq-login.invalid/authorize?state=" + Server.hex(8));
    }

    static Object qqExchange(Server.Req r) {
        String installId = QQ_CODES.remove(r.get("exchange_code"));
        if (installId == null) throw bad("QQ 登录凭证无效或已使用，请重新登录");
        Members.User u = Members.member("qq_" + Integer.toHexString(installId.hashCode()), "QQ用户", "qq");
        return Members.signIn(r, u, "QQ 登录成功");
    }

    static Object sponsorCreate(Server.Req r) {
        String given = r.get("amount");
        double value = given.matches("\\d{1,4}(\\.\\d{1,2})?") ? Double.parseDouble(given) : 0;
        if (value < 1) throw bad("赞助金额需为 1–9999 元");
        String amount = String.format("%.2f", value);
        String no = "SP" + Server.now().replaceAll("\\D", "") + Server.hex(2);
        String qr = "https://pay.invalid/qr/" + no;
        Map<String, Object> order = map("ok", true, "action", r.action, "out_trade_no", no, "trade_no", "",
            "amount", amount, "nickname", r.get("nickname").isEmpty() ? "匿名" : r.get("nickname"),
            "remark", r.get("remark"), "status", "unpaid", "qr_code", qr,
            "alipay_scheme", "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qr, StandardCharsets.UTF_8),
            "created_at", Server.now(), "paid_at", "", "message", "订单已创建，请完成支付");
        ORDERS.put(no, order);
        System.out.println("[sponsor] order " + no + " " + amount + " 元 (stays unpaid)");
        return order;
    }

    static Object sponsorStatus(Server.Req r) {
        Map<String, Object> order = ORDERS.get(r.get("out_trade_no"));
        if (order == null) throw new Server.Fail(404, "订单不存在");
        Map<String, Object> out = new LinkedHashMap<>(order);
        out.put("action", r.action);
        out.put("status", "unpaid");
        out.put("message", "尚未收到付款");
        return out;
    }
}
