// Part of the stand-in for the app's backend server, which can't be had: company/*, cost/*, corps/* (paid provider profiles).
package backend;

import java.util.Map;

final class ProfileApi {
    private ProfileApi() {
    }

    /** company/setcompany `type` → kind */
    private static final Map<String, String> KINDS = Map.of("1", "company", "2", "cost", "3", "corps");

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("company/setcompany", r -> {
            String kind = KINDS.get(r.get("type"));
            if (kind == null) {
                throw new Api.Fail("101", "类型错误");
            }
            return ListingApi.publish(s, r, kind);
        });
        // comlist and costlist: type "1" = nationwide, the profiles published with 全国推广 (strtus 1) from every
        // region; otherwise by regionID when given
        srv.on("company/comlist", r -> s.list(r, "company", it -> "1".equals(r.opt("type"))
                ? "1".equals(it.get("strtus")) : Api.eq(r.opt("regionID"), it.get("regionID"))));
        srv.on("cost/costlist", r -> s.list(r, "cost", it -> "1".equals(r.opt("type"))
                ? "1".equals(it.get("strtus")) : Api.eq(r.opt("regionID"), it.get("regionID"))));
        srv.on("corps/corpslist", r -> s.list(r, "corps", it -> Api.eq(r.opt("regionID"), it.get("regionID"))));
        srv.on("company/companyinfo", r -> s.info(r, "company"));
        srv.on("cost/costinfo", r -> s.info(r, "cost"));
        srv.on("corps/corpsinfo", r -> s.info(r, "corps"));
        for (String kind : KINDS.values()) {
            ListingApi.payRoutes(srv, kind);
        }
    }
}
