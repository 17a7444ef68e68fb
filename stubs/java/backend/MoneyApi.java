// Part of the stand-in for the app's backend server, which can't be had: money/getprice and advice/addadvice.
package backend;

import java.util.Map;

final class MoneyApi {
    private MoneyApi() {
    }

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("money/getprice", r -> {
            String[] p = s.prices.get(r.get("moneyID"));
            if (p == null) {
                throw new Api.Fail("101", "价格不存在");
            }
            return Api.ok(Map.of("moneyID", r.get("moneyID"), "month", p[0], "quarter", p[1], "halfyear", p[2], "year", p[3]));
        });
        srv.on("advice/addadvice", r -> {
            s.user(r.get("staffID"));
            s.advice.add(s.record("adviceID", r, "staffID", "phone", "name", "title", "note"));
            return Api.ok();
        });
    }
}
