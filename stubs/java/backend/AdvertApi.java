// Part of the stand-in for the app's backend server, which can't be had: advert/* (bought banners) and news/getnews.
package backend;

import com.obronia.gcceo.util.CityTool;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.Map;

final class AdvertApi {
    private AdvertApi() {
    }

    /** slots bought (advert/buy `type`) with their names and banner colours */
    private static final Map<String, String> SLOTS = Map.of("8", "平台首页", "11", "岗位招聘", "12", "材料商城", "13", "机械租聘", "14", "技能求职");
    private static final Map<String, Integer> COLOURS = Map.of("8", 0xD9534F, "11", 0x337AB7, "12", 0x5CB85C, "13", 0xF0AD4E, "14", 0x5BC0DE);
    /** advert/getAdvert `type` (slot shown) → slot bought */
    private static final Map<String, String> SHOWN = Map.of("1", "11", "2", "14", "3", "12", "4", "13");
    /** endtime package 1..4 → months */
    private static final int[] MONTHS = {1, 3, 6, 12};

    static void register(BackendServer srv) {
        Store s = srv.store;
        srv.on("advert/buy", r -> buy(s, r, true));
        srv.on("advert/buyali", r -> buy(s, r, false));
        srv.on("advert/getAdvert", r -> {
            String slot = SHOWN.getOrDefault(r.get("type"), r.get("type")), now = Store.now();
            return Api.page(r, Store.newest(s.adverts.values(), a -> a.get("type").equals(slot)
                    && Api.eq(r.opt("regionID"), a.get("regionID")) && a.get("endtime").compareTo(now) > 0), a -> Map.of(
                    "advertID", a.get("advertID"), "name", a.get("name"), "url", r.url(a.get("banner")),
                    "newsID", a.get("newsID"), "createdate", a.get("createdate"), "endtime", a.get("endtime")));
        });
        srv.on("news/getnews", r -> {
            Map<String, String> n = s.news.get(r.get("newsID"));
            if (n == null) {
                throw new Api.Fail("101", "文章不存在");
            }
            return Api.ok(Map.of("newsID", n.get("newsID"), "title", n.get("title"), "createdate", n.get("createdate"), "note", n.get("note")));
        });
    }

    /** Stores an advert for the slot and region until the end of the package, with its banner and article. */
    private static Map<String, Object> buy(Store s, Req r, boolean fromBalance) {
        Map<String, String> u = s.user(r.get("staffID"));
        String slot = r.get("type");
        int pack = r.num("endtime");
        if (!SLOTS.containsKey(slot) || pack < 1 || pack > MONTHS.length) {
            throw new Api.Fail("101", "参数错误");
        }
        if (fromBalance) {
            // AdBuyActivity shows every slot's packages from money/getprice moneyID 9
            s.pay(u, s.price("9", pack), "103");
        }
        String title = SLOTS.get(slot) + "广告", end = LocalDateTime.now().plusMonths(MONTHS[pack - 1]).format(Store.DATE);
        String banner = s.write("advert/" + s.newId() + ".png", banner(COLOURS.get(slot)));
        Map<String, String> n = s.record("newsID", r);
        n.put("title", title);
        n.put("note", "<p>" + CityTool.getCityNameByCode(r.opt("regionID") == null ? -1 : r.num("regionID")) + title
                + "，投放至" + end + "。</p>"
                + "<p><img src=\"/attached/" + banner + "\"/></p>");
        s.news.put(n.get("newsID"), n);
        Map<String, String> a = s.record("advertID", r, "staffID", "regionID", "type", "money");
        a.put("name", title);
        a.put("banner", banner);
        a.put("newsID", n.get("newsID"));
        a.put("endtime", end);
        s.adverts.put(a.get("advertID"), a);
        return Api.ok(Map.of("advertID", a.get("advertID"), "bala", u.get("bala")));
    }

    /** A plain striped PNG banner in the slot's colour. */
    private static byte[] banner(int rgb) {
        BufferedImage img = new BufferedImage(720, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, ((x + y) / 60) % 2 == 0 ? rgb : rgb ^ 0x202020);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
