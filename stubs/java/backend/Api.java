// Part of the stand-in for the app's backend server, which can't be had: reply and paging helpers.
package backend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

final class Api {
    private Api() {
    }

    /** One endpoint: request in, JSON object out. */
    interface Route {
        Map<String, Object> handle(Req r);
    }

    /** Thrown by a route to answer with a failure stat code. */
    static final class Fail extends RuntimeException {
        final String stat;

        Fail(String stat, String msg) {
            super(msg);
            this.stat = stat;
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", "ok");
        m.put("stat", "1");
        return m;
    }

    static Map<String, Object> ok(Map<String, ?> fields) {
        Map<String, Object> m = ok();
        m.putAll(fields);
        return m;
    }

    static Map<String, Object> fail(String stat, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        m.put("stat", stat);
        return m;
    }

    static int toInt(String s, String what) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("101", "参数错误：" + what);
        }
    }

    /** True when there is no filter or the value matches it. */
    static boolean eq(String filter, String value) {
        return filter == null || filter.equals(value);
    }

    /** One page (currentPage 1-based, showCount) of rows; totalPage is the number of pages. */
    static <T> Map<String, Object> page(Req r, List<T> rows, Function<T, Map<String, Object>> view) {
        int page = r.opt("currentPage") == null ? 1 : Math.max(1, r.num("currentPage"));
        int size = r.opt("showCount") == null ? rows.size() : Math.max(0, r.num("showCount"));
        int from = (int) Math.min(rows.size(), (long) (page - 1) * size), to = Math.min(rows.size(), from + size);
        Map<String, Object> m = ok();
        m.put("list", rows.subList(from, to).stream().map(view).collect(Collectors.toList()));
        m.put("totalPage", String.valueOf(size == 0 ? 0 : (rows.size() + size - 1) / size));
        return m;
    }
}
