// Part of the stand-in for the app's backend server, which can't be had: the in-memory data and shared queries.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** All records are Map&lt;String,String&gt;; every table keeps insertion (= id) order. Callers hold its lock. */
final class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String APK = "app/gcceo.apk";
    /** collect `type` and follow `type` per publication kind (for follownum) */
    static final Map<String, String> COLLECT_TYPES = Map.of("empirical", "0", "candi", "1", "stuff", "2", "engine", "3", "post", "4");
    static final Map<String, String> FOLLOW_TYPES = Map.of("company", "0", "cost", "1", "corps", "2");

    final Path dir;
    private int nextId = 1;
    private final Random random = new Random();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    /** every publication (post, candi, stuff, engine, company, cost, corps, empirical, syspos) by id; field "kind" */
    final Map<String, Map<String, String>> items = new LinkedHashMap<>();
    final Map<String, List<String>> photos = new HashMap<>();
    final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    final Map<String, Map<String, String>> comments = new LinkedHashMap<>();
    final Map<String, Map<String, String>> collects = new LinkedHashMap<>();
    final Map<String, Map<String, String>> follows = new LinkedHashMap<>();
    final Map<String, Map<String, String>> adverts = new LinkedHashMap<>();
    final Map<String, Map<String, String>> news = new LinkedHashMap<>();
    final List<Map<String, String>> advice = new ArrayList<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, String[]> prices = new HashMap<>();
    final Map<String, String> version = new LinkedHashMap<>();

    Store(Path dir) {
        this.dir = dir;
        // moneyID 1..9: month, quarter, halfyear, year ("/" = not offered)
        String[] seed = {"100 280 500 900", "60 160 300 /", "80 220 400 720", "10 28 50 90", "10 28 / /",
                "20 55 100 180", "20 55 100 /", "500 1400 2600 5000", "200 560 1000 1800"};
        for (int i = 0; i < seed.length; i++) {
            prices.put(String.valueOf(i + 1), seed[i].split(" "));
        }
        setVersion("1.0", "1", "1");
        version.put("update_note", "修复已知问题，提升稳定性。");
        write(APK, apk());
    }

    void setVersion(String versionCode, String versionId, String minVersionCode) {
        version.put("version_code", versionCode);
        version.put("min_version_code", minVersionCode);
        version.put("version_id", versionId);
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    /** A new record: a fresh id under idKey, the given request fields ("" if missing), and createdate. */
    Map<String, String> record(String idKey, Req r, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(idKey, newId());
        for (String k : keys) {
            m.put(k, r.get(k));
        }
        m.putIfAbsent("createdate", now());
        return m;
    }

    /** A random 4-digit SMS code for the phone, "sent" to the console. */
    void sendSms(String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        sms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    Map<String, String> user(String staffID) {
        Map<String, String> u = users.get(staffID);
        if (u == null) {
            throw new Api.Fail("101", "无此用户");
        }
        return u;
    }

    Map<String, String> userByPhone(String phone) {
        return users.values().stream().filter(u -> u.get("phone").equals(phone)).findFirst().orElse(null);
    }

    Map<String, String> item(String id, String kind) {
        Map<String, String> it = items.get(id);
        if (it == null || !it.get("kind").equals(kind)) {
            throw new Api.Fail("101", "信息不存在");
        }
        return it;
    }

    /** The price of package meal (1 month, 2 quarter, 3 half year, 4 year) under moneyID; fails when it is not offered. */
    int price(String moneyID, int meal) {
        String[] p = prices.get(moneyID);
        if (p == null || meal < 1 || meal > p.length || p[meal - 1].equals("/")) {
            throw new Api.Fail("101", "套餐不存在");
        }
        return Integer.parseInt(p[meal - 1]);
    }

    /** Takes the amount from the balance; when it is short, fails with the caller's stat code. */
    void pay(Map<String, String> user, int amount, String shortStat) {
        int bala = Api.toInt(user.get("bala"), "bala");
        if (bala < amount) {
            throw new Api.Fail(shortStat, "余额不足");
        }
        user.put("bala", String.valueOf(bala - amount));
    }

    /** Writes a file under the data folder; returns its relative path. */
    String write(String rel, byte[] bytes) {
        try {
            Path p = dir.resolve(rel);
            Files.createDirectories(p.getParent());
            Files.write(p, bytes);
            return rel;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the request's uploads (they are temp files deleted after the request); returns their relative paths. */
    List<String> saveUploads(Req r) {
        List<String> rels = new ArrayList<>();
        for (String tmp : r.files) {
            try {
                rels.add(write("upload/" + newId() + ".jpg", Files.readAllBytes(Paths.get(tmp))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return rels;
    }

    /** A new publication of the given kind, visible at once or not; photos from the request. */
    Map<String, String> addItem(String kind, boolean paid, Req r, String... keys) {
        Map<String, String> it = record("id", r, keys);
        it.put("kind", kind);
        it.put("paid", paid ? "1" : "0");
        items.put(it.get("id"), it);
        photos.put(it.get("id"), saveUploads(r));
        return it;
    }

    static <T> List<T> newest(Collection<T> rows, Predicate<T> filter) {
        List<T> list = rows.stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    /** How many users collected (or follow) the item. */
    long followers(String kind, String id) {
        String c = COLLECT_TYPES.get(kind), f = FOLLOW_TYPES.get(kind);
        Collection<Map<String, String>> rows = c != null ? collects.values() : follows.values();
        String type = c != null ? c : f, idKey = c != null ? "empiricalID" : "id";
        return type == null ? 0 : rows.stream().filter(x -> type.equals(x.get("type")) && id.equals(x.get(idKey)))
                .map(x -> x.get("staffID")).distinct().count();
    }

    /** An item as the app reads it, for lists and details alike. */
    Map<String, Object> view(Req r, Map<String, String> it) {
        Map<String, Object> v = new LinkedHashMap<>(it);
        String kind = it.get("kind"), id = it.get("id");
        List<String> ph = photos.getOrDefault(id, List.of());
        Map<String, String> u = users.getOrDefault(it.get("staffID"), Map.of());
        v.put(kind + "ID", id);
        v.put("url", ph.isEmpty() ? "" : r.url(ph.get(0)));
        v.put("list", ph.stream().map(p -> Map.of("url", r.url(p))).collect(Collectors.toList()));
        v.put("follownum", String.valueOf(followers(kind, id)));
        v.put("regphone", u.getOrDefault("phone", ""));
        v.put("regphoto", r.url(u.get("avatar")));
        if (kind.equals("empirical") || kind.equals("syspos")) {
            v.put("name", u.getOrDefault("name", ""));
            v.put("url", v.get("regphoto"));
        }
        return v;
    }

    /** A list endpoint: with staffID that user's own items (paid or not), else the paid ones passing the filter. */
    Map<String, Object> list(Req r, String kind, Predicate<Map<String, String>> filter) {
        String staff = r.opt("staffID");
        return Api.page(r, newest(items.values(), it -> kind.equals(it.get("kind"))
                && (staff != null ? staff.equals(it.get("staffID")) : "1".equals(it.get("paid")) && filter.test(it))),
                it -> view(r, it));
    }

    Map<String, Object> info(Req r, String kind) {
        return Api.ok(view(r, item(r.get(kind + "ID"), kind)));
    }

    /** The bytes of the APK the server offers for update: a small zip. */
    private static byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"com.obronia.gcceo\"/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
