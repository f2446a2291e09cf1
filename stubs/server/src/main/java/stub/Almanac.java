// Stand-in for the app's server: the calendar answers (home, calendar, convert), computed with
// cn.6tail:lunar. Days are DayInfo objects (camelCase keys).
//
// Shui calendar rule used here: the Shui year begins at lunar month 9, so
//   water month = ((|lunarMonth| + 3) % 12) + 1   (lunar 9 -> 1, lunar 8 -> 12), named 一月…十二月,
//   with 闰 before it in a leap lunar month; water day = lunar day.
// Market rule: every day is the market of its earthly branch's animal (子日 -> 鼠场, 丑日 -> 牛场, …).
package stub;

import static stub.Server.map;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.*;

final class Almanac {
    static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    static final String[] MONTHS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};

    static LocalDate today() {
        return LocalDate.now(Server.ZONE);
    }

    static Map<String, Object> day(LocalDate date) {
        Solar solar = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
        Lunar lunar = solar.getLunar();
        int lunarMonth = Math.abs(lunar.getMonth());
        boolean leap = lunar.getMonth() < 0;
        String monthText = lunar.getMonthInChinese() + "月";
        String waterMonth = (leap ? "闰" : "") + MONTHS[(lunarMonth + 3) % 12] + "月";
        List<String> festivals = new ArrayList<>(lunar.getFestivals());
        festivals.addAll(solar.getFestivals());
        return map(
            "date", date.toString(), "year", date.getYear(), "month", date.getMonthValue(),
            "day", date.getDayOfMonth(), "week", "星期" + solar.getWeekInChinese(),
            "weekIndex", solar.getWeek(), "lunarYear", lunar.getYear(), "lunarMonth", lunarMonth,
            "lunarDay", lunar.getDay(), "isLeap", leap, "lunarMonthText", monthText,
            "lunarDayText", lunar.getDayInChinese(), "lunarText", monthText + lunar.getDayInChinese(),
            "waterMonth", waterMonth, "waterDay", lunar.getDay(),
            "waterText", waterMonth + lunar.getDayInChinese(), "yearGanzhi", lunar.getYearInGanZhi(),
            "monthGanzhi", lunar.getMonthInGanZhi(), "dayGanzhi", lunar.getDayInGanZhi(),
            "animal", lunar.getYearShengXiao(), "market", market(lunar.getDayZhi()),
            "almanac", map("yi", lunar.getDayYi(), "ji", lunar.getDayJi()), "solarTerm", lunar.getJieQi(),
            "festival", festivals.isEmpty() ? "" : festivals.get(0), "isToday", date.equals(today()));
    }

    static String market(String branch) {
        return ANIMALS.charAt(BRANCHES.indexOf(branch)) + "场";
    }

    static Object home(Server.Req r) {
        Map<String, Object> site = Server.readMap("site.json");
        String api = r.base + "app_api.php?action=";
        return map("ok", true, "action", r.action, "server_time", Server.now(),
            "site", site.get("site"), "today", day(today()), "notice", site.get("notice"),
            "latest_articles", Server.readMap("articles.json").get("articles"),
            "links", map("weather_url", r.base + "weather.php", "calendar_url", api + "calendar",
                "convert_url", api + "convert", "about_url", api + "about", "update_url", api + "update"));
    }

    static Object calendar(Server.Req r) {
        int year = Server.parseInt(r.get("year"), 0);
        int month = Server.parseInt(r.get("month"), 0);
        if (year < 1901 || year > 2099 || month < 1 || month > 12) {
            throw new Server.Fail(400, "年份应在 1901–2099，月份应在 1–12");
        }
        LocalDate first = LocalDate.of(year, month, 1);
        LocalDate today = today();
        List<Object> days = new ArrayList<>();
        for (int d = 1; d <= first.lengthOfMonth(); d++) days.add(day(first.withDayOfMonth(d)));
        boolean thisMonth = today.getYear() == year && today.getMonthValue() == month;
        LocalDate prev = first.minusMonths(1);
        LocalDate next = first.plusMonths(1);
        return map("ok", true, "action", r.action,
            "calendar", map("year", year, "month", month, "firstWeek", first.getDayOfWeek().getValue() % 7,
                "length", first.lengthOfMonth(), "days", days),
            "selected_day", day(thisMonth ? today : first),
            "today", today.toString(),
            "navigation", map("prev_year", prev.getYear(), "prev_month", prev.getMonthValue(),
                "next_year", next.getYear(), "next_month", next.getMonthValue()));
    }

    static Object convert(Server.Req r) {
        String mode = r.get("mode").isEmpty() ? "solar_to_shui" : r.get("mode");
        LocalDate date;
        Map<String, Object> lunarResult = null;
        if (mode.equals("lunar_to_shui")) {
            int y = Server.parseInt(r.get("lunar_year"), 0);
            int m = Server.parseInt(r.get("lunar_month"), 0);
            int d = Server.parseInt(r.get("lunar_day"), 0);
            boolean leap = r.get("lunar_leap").equals("1");
            try {
                if (y < 1901 || y > 2099 || m < 1 || m > 12 || d < 1 || d > 30) throw new IllegalArgumentException();
                Solar solar = Lunar.fromYmd(y, leap ? -m : m, d).getSolar();
                date = LocalDate.of(solar.getYear(), solar.getMonth(), solar.getDay());
            } catch (IllegalArgumentException e) {
                throw new Server.Fail(400, "农历日期不存在：" + y + "年" + (leap ? "闰" : "") + m + "月" + d + "日");
            }
            lunarResult = day(date);
        } else {
            try {
                date = LocalDate.parse(r.get("date"));
            } catch (DateTimeParseException e) {
                throw new Server.Fail(400, "日期格式应为 yyyy-MM-dd");
            }
            if (date.getYear() < 1901 || date.getYear() > 2099) throw new Server.Fail(400, "年份应在 1901–2099");
        }
        Map<String, Object> result = day(date);
        return map("ok", true, "action", r.action, "mode", mode, "solar_input", date.toString(),
            "solar_result", result,
            "lunar_input", map("year", result.get("lunarYear"), "month", result.get("lunarMonth"),
                "day", result.get("lunarDay"), "is_leap", result.get("isLeap")),
            "lunar_result", lunarResult,
            "mode_cards", List.of(
                map("mode", "solar_to_shui", "title", "公历转水历", "summary", "输入公历日期，查看农历、水历与宜忌"),
                map("mode", "solar_to_lunar", "title", "公历转农历", "summary", "输入公历日期，查看农历与干支"),
                map("mode", "lunar_to_shui", "title", "农历转水历", "summary", "输入农历日期，查看对应公历与水历")));
    }
}
