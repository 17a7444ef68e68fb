// Part of the stand-in for the app's backend server, which can't be had: staff/* (user accounts).
package backend;

import com.obronia.gcceo.util.CityTool;

import java.util.List;
import java.util.Map;

final class StaffApi {
    private StaffApi() {
    }

    /** staff/editmessage `type` code → publication kind */
    private static final List<String> EDIT_KINDS = List.of("post", "candi", "stuff", "engine", "cost", "company", "corps", "empirical");

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("staff/reg", r -> {
            if (r.get("phone").isEmpty() || s.userByPhone(r.get("phone")) != null) {
                throw new Api.Fail("103", "此手机号已被注册");
            }
            s.sendSms(r.get("phone"));
            return Api.ok();
        });
        srv.on("staff/check", r -> {
            checkCode(s, r);
            if (s.userByPhone(r.get("phone")) != null) {
                throw new Api.Fail("103", "此手机号已被注册");
            }
            if (r.get("password").isEmpty()) {
                throw new Api.Fail("101", "密码不能为空");
            }
            Map<String, String> u = s.record("staffID", r, "phone", "password", "name", "sex", "age", "regionID");
            u.put("bala", "0");
            u.put("avatar", "");
            s.users.put(u.get("staffID"), u);
            return Api.ok(Map.of("staffID", u.get("staffID")));
        });
        srv.on("staff/saveinfo", r -> {
            Map<String, String> u = s.user(r.get("staffID"));
            for (String k : new String[]{"name", "sex", "age", "regionID"}) {
                u.put(k, r.get(k));
            }
            return Api.ok();
        });
        srv.on("staff/login", r -> {
            Map<String, String> u = s.userByPhone(r.get("phone"));
            if (u == null) {
                throw new Api.Fail("102", "无此用户");
            }
            if (!u.get("password").equals(r.get("password"))) {
                throw new Api.Fail("103", "用户名或密码错误");
            }
            return info(r, u);
        });
        srv.on("staff/reglost", r -> {
            if (s.userByPhone(r.get("phone")) == null) {
                throw new Api.Fail("103", "此手机号尚未注册");
            }
            s.sendSms(r.get("phone"));
            return Api.ok();
        });
        srv.on("staff/checklost", r -> {
            Map<String, String> u = s.userByPhone(r.get("phone"));
            if (u == null) {
                throw new Api.Fail("103", "此手机号尚未注册");
            }
            checkCode(s, r);
            if (r.get("password").isEmpty()) {
                throw new Api.Fail("101", "密码不能为空");
            }
            u.put("password", r.get("password"));
            return Api.ok();
        });
        srv.on("staff/editpassword", r -> {
            Map<String, String> u = s.user(r.get("staffID"));
            if (!u.get("password").equals(r.get("oldpassword"))) {
                throw new Api.Fail("103", "老密码错误");
            }
            if (r.get("newpassword").isEmpty()) {
                throw new Api.Fail("101", "新密码不能为空");
            }
            u.put("password", r.get("newpassword"));
            return Api.ok();
        });
        srv.on("staff/getmyinfo", r -> info(r, s.user(r.get("staffID"))));
        srv.on("staff/setpic", r -> {
            Map<String, String> u = s.user(r.get("staffID"));
            List<String> saved = s.saveUploads(r);
            if (saved.isEmpty()) {
                throw new Api.Fail("101", "没有上传头像");
            }
            u.put("avatar", saved.get(0));
            return Api.ok(Map.of("url", r.url(saved.get(0))));
        });
        Api.Route credit = r -> {
            Map<String, String> u = s.user(r.get("staffID"));
            int add = r.num("bala");
            if (add <= 0) {
                throw new Api.Fail("101", "金额错误");
            }
            u.put("bala", String.valueOf(Integer.parseInt(u.get("bala")) + add));
            return Api.ok(Map.of("bala", u.get("bala")));
        };
        srv.on("staff/addbala", credit);
        srv.on("staff/editbala", credit);
        srv.on("staff/checkcode", r -> {
            Map<String, Object> m = Api.ok(s.version);
            m.put("android_url", r.url(Store.APK));
            return m;
        });
        srv.on("staff/editmessage", r -> {
            int type = r.num("type");
            if (type < 0 || type >= EDIT_KINDS.size()) {
                throw new Api.Fail("101", "类型错误");
            }
            Map<String, String> it = s.item(r.get("id"), EDIT_KINDS.get(type));
            for (String k : new String[]{"title", "note", "name", "phone", "bala"}) {
                if (r.has(k)) {
                    it.put(k, r.get(k));
                }
            }
            return Api.ok();
        });
    }

    private static void checkCode(Store s, Req r) {
        String code = s.sms.get(r.get("phone"));
        if (code == null || !code.equals(r.get("code"))) {
            throw new Api.Fail("104", "验证码错误");
        }
    }

    /** The profile as login and getmyinfo answer it. */
    private static Map<String, Object> info(Req r, Map<String, String> u) {
        Map<String, Object> m = Api.ok();
        for (String k : new String[]{"staffID", "phone", "name", "sex", "age", "bala", "regionID"}) {
            m.put(k, u.get(k));
        }
        int region;
        try {
            region = Integer.parseInt(u.get("regionID"));
        } catch (NumberFormatException e) {
            region = -1;
        }
        m.put("sheng", CityTool.getProvinceNameByCode(region));
        m.put("shi", CityTool.getCityNameByCode(region));
        m.put("url", r.url(u.get("avatar")));
        return m;
    }
}
