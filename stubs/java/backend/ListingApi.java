// Part of the stand-in for the app's backend server, which can't be had: post/*, candi/*, stuff/*, engine/* (paid listings).
package backend;

import java.util.Map;
import java.util.function.Predicate;

final class ListingApi {
    private ListingApi() {
    }

    /** The fields a publish request carries (UserAdd and the company/cost/corps forms alike). */
    static final String[] FIELDS = {"staffID", "regionID", "title", "name", "note", "phone", "bala", "x", "y",
            "strtus", "meal", "type", "paymon"};

    static void register(BackendServer srv) {
        Store s = srv.store;
        for (String kind : new String[]{"post", "candi", "stuff", "engine"}) {
            srv.on(kind + "/" + kind + "list", r -> {
                Predicate<Map<String, String>> region = it -> Api.eq(r.opt("regionID"), it.get("regionID"));
                if (kind.equals("stuff") && "1".equals(r.opt("strtus"))) {
                    region = it -> "1".equals(it.get("strtus")); // nationwide: the items published with 全国推广, from every region
                }
                Predicate<Map<String, String>> category = kind.equals("stuff") || kind.equals("engine")
                        ? it -> Api.eq(r.opt("type"), it.get("type")) : it -> true;
                return s.list(r, kind, region.and(category));
            });
            srv.on(kind + "/" + kind + "info", r -> s.info(r, kind));
            srv.on(kind + "/set" + kind, r -> publish(s, r, kind));
            payRoutes(srv, kind);
        }
    }

    /** money/getprice moneyID per publication kind */
    private static final Map<String, String> MONEY_IDS = Map.of("company", "1", "cost", "2", "corps", "3", "post", "4",
            "candi", "5", "stuff", "6", "engine", "7");

    /** Creates the item unpaid plus its order at the server's price of the package (doubled nationwide); the reply carries buyinfoID and id. */
    static Map<String, Object> publish(Store s, Req r, String kind) {
        s.user(r.get("staffID"));
        int price = s.price(MONEY_IDS.get(kind), r.num("meal")) * ("1".equals(r.get("strtus")) ? 2 : 1);
        Map<String, String> it = s.addItem(kind, false, r, FIELDS);
        for (String k : new String[]{"x", "y"}) {
            if (it.get(k).isEmpty()) {
                it.put(k, "0"); // the list adapters parse them as doubles
            }
        }
        Map<String, String> order = s.record("buyinfoID", r, "staffID");
        order.put("id", it.get("id"));
        order.put("price", String.valueOf(price));
        order.put("paid", "0");
        s.orders.put(order.get("buyinfoID"), order);
        return Api.ok(Map.of("buyinfoID", order.get("buyinfoID"), "id", it.get("id")));
    }

    /** &lt;kind&gt;/seton pays the order from the balance (102 when short); &lt;kind&gt;/setonali just marks it paid. */
    static void payRoutes(BackendServer srv, String kind) {
        Store s = srv.store;
        for (boolean fromBalance : new boolean[]{true, false}) {
            srv.on(kind + (fromBalance ? "/seton" : "/setonali"), r -> {
                Map<String, String> order = s.orders.get(r.get("buyinfoID"));
                if (order == null || !order.get("id").equals(r.get(kind + "ID"))) {
                    throw new Api.Fail("101", "订单不存在");
                }
                Map<String, String> it = s.item(order.get("id"), kind);
                if (!"1".equals(order.get("paid"))) {
                    if (fromBalance) {
                        s.pay(s.user(r.get("staffID")), Integer.parseInt(order.get("price")), "102");
                    }
                    order.put("paid", "1");
                    it.put("paid", "1");
                }
                return Api.ok();
            });
        }
    }
}
