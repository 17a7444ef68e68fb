// Part of the stand-in for the app's backend server, which can't be had: syspos/* (the forum).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class ForumApi {
    private ForumApi() {
    }

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("syspos/addsys", r -> {
            s.user(r.get("staffID"));
            Map<String, String> it = s.addItem("syspos", true, r, "staffID", "title", "note");
            it.put("number", "0");
            it.put("tolknumber", "0");
            return Api.ok(Map.of("sysposID", it.get("id")));
        });
        srv.on("syspos/syslist", r -> s.list(r, "syspos", it -> true));
        srv.on("syspos/sysinfo", r -> {
            String id = r.get("sysposID");
            Map<String, Object> m = s.info(r, "syspos");
            // comments are paged: list1 and totalPage = the number of comment pages
            Map<String, Object> page = Api.page(r, Store.newest(s.comments.values(), c -> id.equals(c.get("sysposID"))), c -> {
                Map<String, String> u = s.users.getOrDefault(c.get("staffID"), Map.of());
                Map<String, Object> v = new LinkedHashMap<>(c);
                v.put("name", u.getOrDefault("name", ""));
                v.put("url", r.url(u.get("avatar")));
                return v;
            });
            m.put("list1", page.get("list"));
            m.put("totalPage", page.get("totalPage"));
            return m;
        });
        srv.on("syspos/addnum", r -> {
            EmpiricalApi.increment(s.item(r.get("sysposID"), "syspos"), "number");
            return Api.ok();
        });
        srv.on("syspos/addcom", r -> {
            s.user(r.get("staffID"));
            Map<String, String> post = s.item(r.get("sysposID"), "syspos");
            Map<String, String> c = s.record("commentID", r, "staffID", "sysposID", "note");
            s.comments.put(c.get("commentID"), c);
            EmpiricalApi.increment(post, "tolknumber");
            return Api.ok();
        });
    }
}
