// Part of the stand-in for the app's backend server, which can't be had: one parsed POST request.
package backend;

import java.util.List;
import java.util.Map;

/** Form fields, the uploaded {@code uploadify} files (temp paths, in order) and the Host the client used. */
class Req {
    final Map<String, String> params;
    final List<String> files;
    final String host;

    Req(Map<String, String> params, List<String> files, String host) {
        this.params = params;
        this.files = files;
        this.host = host;
    }

    /** The field, or "" when missing. */
    String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The field, or null when it is missing, "" or "null" (the app's ways of saying "no filter"). */
    String opt(String key) {
        String v = params.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    int num(String key) {
        return Api.toInt(get(key), key);
    }

    /** Absolute URL of a stored file (path relative to the data folder), "" for none. */
    String url(String rel) {
        return rel == null || rel.isEmpty() ? "" : "http://" + host + "/attached/" + rel;
    }
}
