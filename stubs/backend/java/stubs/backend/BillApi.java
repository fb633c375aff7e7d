/*
 * Stand-in backend, bill area: a room's current bills and bill history (charge item names in the
 * requested language), and orders made for a bill through a payment channel. No payment ever
 * completes here: bills stay unpaid and orders stay waiting until they expire or are deleted.
 */
package stubs.backend;

import static stubs.backend.BackendServer.arr;
import static stubs.backend.BackendServer.list;
import static stubs.backend.BackendServer.pick;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbetia.ApartmentLock.http.ApiErrorCode;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class BillApi {
    private static final int ORDER_MINUTES = 30;

    private final BackendServer s;
    /** The open order of each bill, by bill id. */
    private final Map<String, JsonObject> orders = new HashMap<>();
    /** The language each user last asked bills in; the history call names none. */
    private final Map<Long, String> languages = new HashMap<>();

    BillApi(BackendServer s) {
        this.s = s;
        s.route("GET", "/v1/api/payments/room/{roomId}", false, r -> {
            if (r.s("language") != null) languages.put(r.userId, r.s("language"));
            return bills(r, false);
        });
        s.route("GET", "/v1/api/payments/room/{roomId}/history", false, r -> bills(r, true));
        s.route("POST", "/v1/api/orders/pay/app", false, this::pay);
        s.route("GET", "/v1/api/orders/{paymentId}/paying", false, r -> {
            bill(r, r.path.get(0));
            JsonObject order = orders.get(r.path.get(0));
            if (order != null && str(order, "expirationTime").compareTo(BackendServer.now()) < 0) {
                orders.remove(r.path.get(0));
                order = null;
            }
            return order; // no data when none is waiting
        });
        s.route("DELETE", "/v1/api/orders/{id}", false, r -> {
            for (Iterator<Map.Entry<String, JsonObject>> it = orders.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, JsonObject> e = it.next();
                if (str(e.getValue(), "id").equals(r.path.get(0))) {
                    bill(r, e.getKey());
                    it.remove();
                    return null;
                }
            }
            throw new BackendServer.Fail(ApiErrorCode.DELETED_FAILED, "no such order");
        });
    }

    private JsonArray bills(BackendServer.Req r, boolean paid) {
        JsonObject room = s.room(r, r.pathLong(0));
        JsonArray a = new JsonArray();
        for (JsonObject b : list(arr(s.db, "bills"))) {
            if (b.get("roomId").equals(room.get("roomId")) && b.get("paid").getAsBoolean() == paid) a.add(billOut(b, room, r.userId));
        }
        return a;
    }

    private JsonObject bill(BackendServer.Req r, String id) {
        for (JsonObject b : list(arr(s.db, "bills"))) {
            if (str(b, "id").equals(id)) {
                s.room(r, b.get("roomId").getAsLong());
                return b;
            }
        }
        throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "no such bill " + id);
    }

    private JsonObject billOut(JsonObject b, JsonObject room, long userId) {
        String language = languages.containsKey(userId) ? languages.get(userId) : "zh-CN";
        JsonObject out = pick(b, "id"), names = s.db.getAsJsonObject("chargeItems");
        out.add("apartmentName", room.get("estate"));
        out.add("roomName", room.get("roomName"));
        JsonArray details = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject item : list(arr(b, "items"))) {
            JsonObject name = names.getAsJsonObject(str(item, "item")), d = pick(item, "price", "startTime", "endTime");
            d.addProperty("chargeItemName", str(name, name.has(language) ? language : "zh-CN"));
            details.add(d);
            total = total.add(new BigDecimal(str(item, "price")));
        }
        out.addProperty("totalPrice", total.setScale(2).toPlainString());
        out.add("paymentDetailList", details);
        return out;
    }

    /** Makes the bill's order for a channel: "1" answers an Alipay order string, "2" WeChat's pay parameters. */
    private Object pay(BackendServer.Req r) throws Exception {
        String billId = r.need("paymentId"), channel = r.need("channel");
        JsonObject b = bill(r, billId);
        if (b.get("paid").getAsBoolean()) throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "this bill is already paid");
        JsonObject bill = billOut(b, s.room(r, b.get("roomId").getAsLong()), r.userId), order = new JsonObject();
        String id = String.valueOf(s.nextId()), now = BackendServer.now();
        order.addProperty("id", id);
        order.addProperty("paymentId", billId);
        order.addProperty("channel", channel);
        order.addProperty("subject", str(bill, "apartmentName") + " " + str(bill, "roomName"));
        order.add("price", bill.get("totalPrice"));
        order.addProperty("createTime", now);
        order.addProperty("tradeType", "APP");
        order.addProperty("status", "1");
        order.addProperty("expirationTime", BackendServer.TIME.format(LocalDateTime.now().plusMinutes(ORDER_MINUTES)));
        order.addProperty("spbillCreateIp", r.ip);
        Object answer;
        if (channel.equals("1")) {
            String info = "out_trade_no=" + id + "&total_amount=" + str(order, "price") + "&subject="
                    + URLEncoder.encode(str(order, "subject"), "UTF-8") + "&timestamp=" + URLEncoder.encode(now, "UTF-8");
            order.addProperty("prepay", info);
            answer = info;
        } else if (channel.equals("2")) {
            Map<String, String> p = new TreeMap<>();
            p.put("appid", "YOUR_WECHAT_APP_ID");
            p.put("partnerid", "YOUR_PARTNER_ID");
            p.put("prepayid", "wx" + id);
            p.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            p.put("package", "Sign=WXPay");
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : p.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            StringBuilder sign = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02X", x));
            p.put("sign", sign.toString());
            JsonObject wx = BackendServer.GSON.toJsonTree(p).getAsJsonObject();
            order.addProperty("prepay", wx.toString());
            answer = wx;
        } else {
            throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "unknown payment channel " + channel);
        }
        orders.put(billId, order);
        return answer;
    }
}
