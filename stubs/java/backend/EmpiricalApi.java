// Part of the stand-in for the app's backend server, which can't be had: empirical/* (technical articles, free).
package backend;

import java.util.Map;

final class EmpiricalApi {
    private EmpiricalApi() {
    }

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("empirical/addemp", r -> {
            s.user(r.get("staffID"));
            s.addItem("empirical", true, r, "staffID", "title", "note").put("number", "0");
            return Api.ok();
        });
        srv.on("empirical/emplist", r -> s.list(r, "empirical", it -> true));
        srv.on("empirical/empinfo", r -> s.info(r, "empirical"));
        srv.on("empirical/addnum", r -> {
            increment(s.item(r.get("empiricalID"), "empirical"), "number");
            return Api.ok();
        });
    }

    /** Adds one to a counter field (likes, comment count). */
    static void increment(Map<String, String> it, String key) {
        it.put(key, String.valueOf(Integer.parseInt(it.get(key)) + 1));
    }
}
