// Part of the stand-in for the app's backend server, which can't be had: collect/* (favourites).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class CollectApi {
    private CollectApi() {
    }

    static void register(BackendServer srv) {
        Store s = srv.store;
        // empiricalID is the item id for every kind; type: 0 empirical, 1 candi, 2 stuff, 3 engine, 4 post
        srv.on("collect/addcollect", r -> {
            s.user(r.get("staffID"));
            Map<String, String> c = s.record("collectID", r, "staffID", "title", "name", "note", "createdate", "empiricalID", "type");
            s.collects.put(c.get("collectID"), c);
            return Api.ok(Map.of("collectID", c.get("collectID")));
        });
        srv.on("collect/collectlist", r -> Api.page(r, Store.newest(s.collects.values(),
                c -> c.get("staffID").equals(r.get("staffID")) && Api.eq(r.opt("type"), c.get("type"))), c -> {
                    Map<String, Object> v = new LinkedHashMap<>(c);
                    Map<String, String> it = s.items.get(c.get("empiricalID"));
                    v.put("url", it == null ? "" : s.view(r, it).get("url"));
                    return v;
                }));
        srv.on("collect/deletecollect", r -> {
            if (s.collects.remove(r.get("collectID")) == null) {
                throw new Api.Fail("101", "收藏不存在");
            }
            return Api.ok();
        });
    }
}
