// Stand-in for the app's server: the 择日 (zeday) search. From today (Asia/Shanghai) it scans
// `range` days; a day whose almanac ji holds one of the activity's words (or says 诸事不宜) is
// "avoid", else a day whose yi holds one of them is "recommended"; other days are left out.
// Score: recommended 60 + 15 per matched word + 15 on a 黄道 day − 20 per person whose birth-year
// branch the day's branch clashes (branch six places away), at most 100; avoid 30 − 10 per matched
// word. Level: ≥85 上吉, ≥70 吉, else 平; avoid days are 忌. strong_only keeps recommended days ≥85.
// Timing (the day's twelve 时辰) is given for recommended days only.
package stub;

import static stub.Server.map;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarTime;
import com.nlf.calendar.Solar;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.*;

final class Zeday {
    /** key, label, then the almanac words that stand for the activity. */
    static final String[][] ACTIVITIES = {
        {"jiehun", "结婚", "嫁娶"}, {"banxinfang", "搬新房", "入宅"}, {"banjia", "搬家", "移徙"},
        {"kaiye", "开业", "开市"}, {"zhuangxiu", "装修", "修造"}, {"chuxing", "出行", "出行"},
        {"dongtu", "动土", "动土"}, {"anchuang", "安床", "安床"}, {"hehundinghun", "合婚订婚", "订盟", "纳采"},
        {"maifang", "买房", "置产", "交易"}, {"maiche", "买车", "交易", "纳财"},
        {"qiandinghetong", "签订合同", "立券", "交易"}, {"qiuzi", "求子", "求嗣"}, {"qifu", "祈福", "祈福"},
        {"anzang", "安葬", "安葬"}, {"jisi", "祭祀", "祭祀"}, {"qianfen", "迁坟", "启钻", "修坟"},
        {"lifa", "理发", "理发"}, {"shouyangzinv", "收养子女", "进人口"}};

    /** A person from the form: year branch from the birth date's lunar year, hour branch as given. */
    record Person(String who, String yearBranch, String hourBranch) {}

    static Object search(Server.Req r) {
        List<String> errors = new ArrayList<>();
        String activity = r.get("activity").isEmpty() ? "jiehun" : r.get("activity");
        String[] spec = Arrays.stream(ACTIVITIES).filter(row -> row[0].equals(activity)).findFirst().orElse(null);
        if (spec == null) errors.add("未知的择日事项：" + activity);
        int range = Server.parseInt(r.get("range").isEmpty() ? "90" : r.get("range"), -1);
        if (range < 1 || range > 365) errors.add("查询范围应为 1 到 365 天");
        boolean strongOnly = r.get("strong_only").matches("1|true");
        List<Person> people = new ArrayList<>();
        person(r, "", "本人", people, errors);
        person(r, "partner_", "对方", people, errors);

        LocalDate start = Almanac.today();
        Map<String, Object> out = map("ok", errors.isEmpty(), "action", r.action,
            "activity_options", Arrays.stream(ACTIVITIES).map(row -> map("value", row[0], "label", row[1])).toList(),
            "range_options", List.of(map("value", 30, "label", "一个月内"), map("value", 90, "label", "三个月内"),
                map("value", 180, "label", "半年内"), map("value", 365, "label", "一年内")),
            "hour_options", hourOptions(),
            "query", map("activity", activity, "activity_label", spec == null ? "" : spec[1],
                "range_days", Math.max(range, 0), "strong_only", strongOnly),
            "notes", List.of("宜忌取自传统通书，仅供参考。",
                "填写出生日期后，会标出日支与生年地支相冲的日子；填写出生时辰后，会标出相冲的时辰。"),
            "validation", errors);
        List<Object> recommended = new ArrayList<>();
        List<Object> avoid = new ArrayList<>();
        if (errors.isEmpty()) {
            for (int i = 0; i < range; i++) {
                Map<String, Object> item = classify(start.plusDays(i), spec, people);
                if (item == null) continue;
                if (item.get("bucket").equals("avoid")) {
                    avoid.add(item);
                } else if (!strongOnly || (int) item.get("score") >= 85) {
                    recommended.add(item);
                }
            }
        }
        out.put("summary", map("start_date", start.toString(),
            "end_date", start.plusDays(Math.max(range, 1) - 1).toString(),
            "scanned_days", errors.isEmpty() ? range : 0, "recommended_count", recommended.size()));
        out.put("recommended", recommended);
        out.put("avoid", avoid);
        return out;
    }

    private static void person(Server.Req r, String prefix, String who, List<Person> people, List<String> errors) {
        String name = r.get(prefix + "name");
        String label = who + name;
        String birthDate = r.get(prefix + "birth_date");
        String hour = r.get(prefix + "birth_hour");
        if (!hour.isEmpty() && (hour.length() != 1 || !Almanac.BRANCHES.contains(hour))) {
            errors.add(label + "的出生时辰无法识别：" + hour);
        }
        String yearBranch = "";
        if (!birthDate.isEmpty()) {
            LocalDate date = null;
            try {
                date = LocalDate.parse(birthDate);
            } catch (DateTimeParseException e) {
                // reported below
            }
            if (date == null || date.getYear() < 1901 || date.isAfter(Almanac.today())) {
                errors.add(label + "的出生日期无法识别：" + birthDate + "（格式 yyyy-MM-dd，1901 年至今）");
                return;
            }
            yearBranch = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).getLunar().getYearZhi();
        }
        if (!yearBranch.isEmpty() || !hour.isEmpty()) people.add(new Person(label, yearBranch, hour));
    }

    private static Map<String, Object> classify(LocalDate date, String[] spec, List<Person> people) {
        Lunar lunar = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).getLunar();
        List<String> yi = lunar.getDayYi();
        List<String> ji = lunar.getDayJi();
        List<String> good = new ArrayList<>();
        List<String> bad = new ArrayList<>();
        for (int i = 2; i < spec.length; i++) {
            if (ji.contains(spec[i])) bad.add("忌" + spec[i]);
            else if (yi.contains(spec[i])) good.add("宜" + spec[i]);
        }
        if (ji.contains("诸事不宜") || yi.contains("诸事不宜")) bad.add("诸事不宜");
        if (good.isEmpty() && bad.isEmpty()) return null;
        boolean avoid = !bad.isEmpty();
        int words = avoid ? bad.size() : good.size();
        boolean yellow = lunar.getDayTianShenLuck().equals("吉");
        (yellow ? good : bad).add((yellow ? "黄道日（" : "黑道日（") + lunar.getDayTianShen() + "）");
        String dayBranch = lunar.getDayZhi();
        List<String> clashes = new ArrayList<>();
        for (Person p : people) {
            if (clash(dayBranch, p.yearBranch())) {
                clashes.add(dayBranch + "日冲" + p.who() + "（" + p.yearBranch() + "年生，属"
                    + Almanac.ANIMALS.charAt(Almanac.BRANCHES.indexOf(p.yearBranch())) + "）");
            }
        }
        int score = avoid ? 30 - 10 * words : 60 + 15 * words + (yellow ? 15 : 0) - 20 * clashes.size();
        score = Math.max(0, Math.min(100, score));
        String level = avoid ? "忌" : score >= 85 ? "上吉" : score >= 70 ? "吉" : "平";
        String conclusion = avoid ? "此日忌" + spec[1] + "，不宜选用。" : "此日宜" + spec[1] + "，评为" + level
            + (clashes.isEmpty() ? "。" : "，但" + String.join("、", clashes) + "，慎用。");
        Map<String, Object> day = Almanac.day(date);
        Map<String, Object> item = map("bucket", avoid ? "avoid" : "recommended", "date", date.toString(),
            "score", score, "level", level,
            "calendar", map("solar_text", date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日",
                "week", day.get("week"), "lunar_text", day.get("lunarText"), "water_text", day.get("waterText"),
                "day_ganzhi", day.get("dayGanzhi"), "animal", day.get("animal"), "market", day.get("market"),
                "solar_term", day.get("solarTerm")),
            "almanac", map("yi", yi, "ji", ji),
            "reasons", map("good", good, "bad", bad, "conflict", String.join("；", clashes)),
            "conclusion", conclusion);
        if (!avoid) item.put("timing", timing(lunar, people));
        return item;
    }

    /** The twelve 时辰 of the day: 黄道 hours are good unless they clash a given birth hour. */
    private static Map<String, Object> timing(Lunar lunar, List<Person> people) {
        List<Object> good = new ArrayList<>();
        List<Object> bad = new ArrayList<>();
        List<String> goodNames = new ArrayList<>();
        List<LunarTime> times = lunar.getTimes();
        for (int i = 0; i < 12; i++) {
            LunarTime t = times.get(i);
            String branch = t.getZhi();
            boolean yellow = t.getTianShenLuck().equals("吉");
            String reason = (yellow ? "黄道（" : "黑道（") + t.getTianShen() + "）";
            int score = yellow ? 80 : 40;
            for (Person p : people) {
                if (clash(branch, p.hourBranch())) {
                    reason += "，冲" + p.who() + "的" + p.hourBranch() + "时";
                    score -= 30;
                }
            }
            boolean isGood = score >= 60;
            (isGood ? good : bad).add(map("label", branch + "时", "branch", branch, "score", score,
                "label_text", hours(i), "reason", reason, "type", isGood ? "good" : "bad"));
            if (isGood) goodNames.add(branch + "时");
        }
        return map("good", good, "bad", bad,
            "summary", goodNames.isEmpty() ? "当日无吉时" : "吉时：" + String.join("、", goodNames));
    }

    /** Two branches clash when they stand six places apart; a blank one clashes nothing. */
    static boolean clash(String a, String b) {
        return !a.isEmpty() && !b.isEmpty() && (Almanac.BRANCHES.indexOf(a) + 6) % 12 == Almanac.BRANCHES.indexOf(b);
    }

    static String hours(int i) {
        return String.format("%02d:00-%02d:59", (2 * i + 23) % 24, 2 * i);
    }

    private static List<Object> hourOptions() {
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            char branch = Almanac.BRANCHES.charAt(i);
            options.add(map("value", String.valueOf(branch), "label", branch + "时 " + hours(i)));
        }
        options.add(map("value", "", "label", "未知"));
        return options;
    }
}
