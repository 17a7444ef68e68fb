// Part of the stand-in for the app's backend server, which can't be had: follow/* (followed companies, cost consultants, teams).
package backend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FollowApi {
    private FollowApi() {
    }

    /** follow `type` → kind */
    private static final List<String> KINDS = List.of("company", "cost", "corps");

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("follow/addfollow", r -> {
            s.user(r.get("staffID"));
            int type = r.num("type");
            if (type < 0 || type >= KINDS.size()) {
                throw new Api.Fail("101", "类型错误");
            }
            s.item(r.get("id"), KINDS.get(type));
            Map<String, String> f = s.record("followID", r, "staffID", "title", "name", "url", "id", "type");
            s.follows.put(f.get("followID"), f);
            return Api.ok(Map.of("followID", f.get("followID")));
        });
        srv.on("follow/followtlist", r -> Api.page(r, Store.newest(s.follows.values(),
                f -> f.get("staffID").equals(r.get("staffID")) && Api.eq(r.opt("type"), f.get("type"))), f -> {
                    Map<String, Object> v = new LinkedHashMap<>(f);
                    Map<String, String> it = s.items.getOrDefault(f.get("id"), Map.of());
                    v.put("note", it.getOrDefault("note", ""));
                    if (f.get("url").isEmpty() || f.get("url").equals("null")) {
                        v.put("url", it.isEmpty() ? "" : s.view(r, it).get("regphoto")); // the detail had not loaded
                    }
                    return v;
                }));
        srv.on("follow/deletefollow", r -> {
            if (s.follows.remove(r.get("followID")) == null) {
                throw new Api.Fail("101", "关注不存在");
            }
            return Api.ok();
        });
    }
}
