package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the outside library's e-commerce platform API. Each call is recorded with a copy
 * of its parameters; the platform's answer is computed from the store: an order is confirmed when
 * the platform's order entity (pbd_order_ + platform) holds an order with that orderid.
 */
public class EcGroupApiUtil {

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> confirmOrderReceive(Map<String, Object> params) {
        Map<String, Object> sent = new LinkedHashMap<>();
        params.forEach((platform, value) -> sent.put(platform, new LinkedHashMap<>((Map<String, Object>) value)));
        Host.record("EcGroupApiUtil.confirmOrderReceive", sent);
        Map<String, Map<String, String>> answer = new HashMap<>();
        sent.forEach((platform, value) -> {
            Object orderId = ((Map<String, Object>) value).get("orderId");
            boolean known = QueryServiceHelper.exists("pbd_order_" + platform,
                    new QFilter[]{new QFilter("orderid", "=", orderId)});
            Map<String, String> reply = new HashMap<>();
            reply.put("success", String.valueOf(known));
            reply.put("message", known ? "" : "order " + orderId + " not found on " + platform);
            answer.put(platform, reply);
        });
        return answer;
    }
}
