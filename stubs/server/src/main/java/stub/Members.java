// Stand-in for the app's server: members, sessions and submissions, kept in memory only (passwords
// as given, all gone on restart). Tokens are random; a bad token gets 401 with a JSON message.
// Reset codes: each member has one, printed to stdout as "[reset-code] user=NAME code=CODE" when
// the account is made and after every failed auth_reset_password for that user; a code works once,
// and the new one is printed at once.
package stub;

import static stub.Server.bad;
import static stub.Server.map;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;

final class Members {
    static final class User {
        int id, avatarVersion;
        String username, nickname, loginType, resetCode, avatarType;
        String password; // null for a QQ member until one is set
        byte[] avatar;
    }

    record Submission(String kind, User user, Map<String, Object> item) {}

    static final Map<String, User> USERS = new HashMap<>();
    static final Map<String, User> SESSIONS = new HashMap<>();
    static final List<Submission> SUBMISSIONS = new ArrayList<>();
    static final Map<String, Object> BY_REQUEST_ID = new HashMap<>();
    static int nextId = 1;
    static int nextSubmission = 1;

    static Object handle(Server.Req r) {
        String a = r.action;
        if (a.equals("auth_register")) return register(r);
        if (a.equals("auth_login")) {
            User u = USERS.get(r.get("username"));
            if (u == null || u.password == null || !u.password.equals(r.get("password"))) throw bad("用户名或密码错误");
            return signIn(r, u, "登录成功");
        }
        if (a.equals("auth_reset_password")) return resetPassword(r);
        if (a.endsWith("_submit")) return submit(r);
        if (!a.startsWith("auth_") && !a.equals("my_submissions")) throw bad("未知的 action：" + a);
        User u = SESSIONS.get(r.token);
        if (u == null) throw new Server.Fail(401, "登录已过期，请重新登录");
        switch (a) {
            case "auth_me": return reply(r, u, r.token, "");
            case "auth_update_profile":
                if (r.get("nickname").isEmpty() || r.get("nickname").length() > 20) throw bad("昵称需为 1–20 个字");
                u.nickname = r.get("nickname");
                return reply(r, u, r.token, "资料已保存");
            case "auth_upload_avatar": return uploadAvatar(r, u);
            case "auth_change_password":
                checkPassword(u, r.get("current_password"));
                u.password = newPassword(r);
                return reply(r, u, r.token, "密码已修改");
            case "auth_logout":
                SESSIONS.remove(r.token);
                return signedOut(r, "已退出登录", sessionsOf(u));
            case "auth_logout_others": {
                int before = sessionsOf(u);
                SESSIONS.entrySet().removeIf(e -> e.getValue() == u && !e.getKey().equals(r.token));
                Map<String, Object> out = reply(r, u, r.token, "已退出其他设备");
                out.put("revoked_count", before - 1);
                return out;
            }
            case "auth_delete_account":
                if (!r.get("confirmation").equals("1")) throw bad("请确认注销账号");
                checkPassword(u, r.get("current_password"));
                USERS.values().remove(u);
                SESSIONS.values().removeIf(s -> s == u);
                SUBMISSIONS.removeIf(s -> s.user() == u);
                return signedOut(r, "账号已注销", 0);
            case "my_submissions":
                return map("ok", true, "action", a, "articles", listOf(u, "article_submit"),
                    "feedback", listOf(u, "feedback_submit"));
            default: throw bad("未知的 action：" + a);
        }
    }

    static User byId(int id) {
        return USERS.values().stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    /** Finds or makes the member with this username. */
    static User member(String username, String nickname, String loginType) {
        return USERS.computeIfAbsent(username, name -> {
            User u = new User();
            u.id = nextId++;
            u.username = name;
            u.nickname = nickname;
            u.loginType = loginType;
            newResetCode(u);
            return u;
        });
    }

    static Map<String, Object> signIn(Server.Req r, User u, String message) {
        String token = Server.hex(24);
        SESSIONS.put(token, u);
        return reply(r, u, token, message);
    }

    private static Object register(Server.Req r) {
        String username = r.get("username");
        if (!username.matches("[A-Za-z0-9_]{3,20}")) throw bad("用户名需为 3–20 位字母、数字或下划线");
        String password = r.get("password");
        if (password.length() < 6) throw bad("密码至少 6 位");
        if (!r.get("agreement").equals("1")) throw bad("请先同意用户协议");
        if (USERS.containsKey(username)) throw bad("用户名已被注册");
        String nickname = r.get("nickname").isEmpty() ? username : r.get("nickname");
        User u = member(username, nickname.substring(0, Math.min(20, nickname.length())), "password");
        u.password = password;
        return signIn(r, u, "注册成功");
    }

    private static Object resetPassword(Server.Req r) {
        User u = USERS.get(r.get("username"));
        if (u == null) throw bad("用户不存在");
        if (!u.resetCode.equals(r.get("reset_code"))) {
            System.out.println("[reset-code] user=" + u.username + " code=" + u.resetCode);
            throw bad("重置码不正确");
        }
        u.password = newPassword(r);
        SESSIONS.values().removeIf(s -> s == u);
        newResetCode(u);
        return signedOut(r, "密码已重置，请使用新密码登录", 0);
    }

    private static Object uploadAvatar(Server.Req r, User u) {
        Matcher m = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)").matcher(r.contentType);
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String raw = m.find() ? new String(r.body, StandardCharsets.ISO_8859_1) : "";
        for (String part : raw.split(Pattern.quote("--" + (raw.isEmpty() ? "" : m.group(1))))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"avatar\"")) continue;
            Matcher type = Pattern.compile("(?i)content-type:\\s*(image/\\S+)").matcher(part.substring(0, split));
            byte[] bytes = part.substring(split + 4).replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1);
            if (!type.find()) throw bad("头像必须是图片");
            if (bytes.length == 0 || bytes.length > 2 << 20) throw bad("头像需小于 2 MB");
            u.avatarType = type.group(1);
            u.avatar = bytes;
            u.avatarVersion++;
            return reply(r, u, r.token, "头像已更新");
        }
        throw bad("请上传头像图片");
    }

    /** article_submit and feedback_submit; a repeated request_id gets the first answer again. */
    private static Object submit(Server.Req r) {
        User u = r.token.isEmpty() ? null : SESSIONS.get(r.token);
        if (!r.token.isEmpty() && u == null) throw new Server.Fail(401, "登录已过期，请重新登录");
        String key = r.action + ":" + r.get("request_id");
        if (BY_REQUEST_ID.containsKey(key)) return BY_REQUEST_ID.get(key);
        boolean article = r.action.equals("article_submit");
        String content = r.get("content");
        String title = r.get("title");
        if (article) {
            if (!listed("categories", "id", r.get("category_id"))) throw bad("请选择投稿分类");
            if (title.length() < 2 || title.length() > 60) throw bad("标题需为 2–60 个字");
            if (content.length() < 10) throw bad("正文至少需要 10 个字");
            if (!r.get("agreement").equals("1")) throw bad("请先同意投稿须知");
        } else {
            if (!listed("feedback_types", "key", r.get("type"))) throw bad("请选择反馈类型");
            if (content.length() < 5 || content.length() > 2000) throw bad("反馈内容需为 5–2000 个字");
            title = content.length() > 20 ? content.substring(0, 20) + "…" : content;
        }
        int id = nextSubmission++;
        String number = (article ? "TG" : "FK") + LocalDate.now(Server.ZONE).toString().replace("-", "")
            + String.format("%04d", id);
        SUBMISSIONS.add(new Submission(r.action, u, map("id", id, "number", number, "title", title,
            "status", "pending", "status_text", "待审核", "created_at", Server.now())));
        System.out.println("[" + r.action + "] " + number + " " + title);
        Map<String, Object> out = map("ok", true, "action", r.action,
            "message", article ? "投稿已提交，审核后发布" : "反馈已提交，感谢你的意见",
            "submission_no", article ? number : "", "feedback_no", article ? "" : number);
        if (!r.get("request_id").isEmpty()) BY_REQUEST_ID.put(key, out);
        return out;
    }

    /** Whether submission_options.json's list has an entry whose field is this value. */
    @SuppressWarnings("unchecked")
    private static boolean listed(String list, String field, String value) {
        return ((List<Map<String, Object>>) Server.readMap("submission_options.json").get(list)).stream()
            .anyMatch(m -> String.valueOf(m.get(field)).equals(value));
    }

    private static List<Object> listOf(User u, String kind) {
        List<Object> out = new ArrayList<>();
        for (Submission s : SUBMISSIONS) if (s.user() == u && s.kind().equals(kind)) out.add(0, s.item());
        return out;
    }

    private static Map<String, Object> reply(Server.Req r, User u, String token, String message) {
        return map("ok", true, "action", r.action, "message", message, "token", token,
            "user", map("id", u.id, "display_id", 10000 + u.id, "username", u.username, "nickname", u.nickname,
                "avatar_url", u.avatar == null ? "" : r.base + "avatar/" + u.id + "?v=" + u.avatarVersion,
                "login_type", u.loginType),
            "active_sessions", sessionsOf(u));
    }

    private static Map<String, Object> signedOut(Server.Req r, String message, int sessions) {
        return map("ok", true, "action", r.action, "message", message, "token", "", "user", null,
            "active_sessions", sessions);
    }

    private static int sessionsOf(User u) {
        return (int) SESSIONS.values().stream().filter(s -> s == u).count();
    }

    private static void checkPassword(User u, String current) {
        if (u.password != null && !u.password.equals(current)) throw bad("当前密码不正确");
    }

    private static String newPassword(Server.Req r) {
        if (r.get("new_password").length() < 6) throw bad("新密码至少 6 位");
        return r.get("new_password");
    }

    private static void newResetCode(User u) {
        u.resetCode = String.format("%06d", Server.RANDOM.nextInt(1_000_000));
        System.out.println("[reset-code] user=" + u.username + " code=" + u.resetCode);
    }
}
