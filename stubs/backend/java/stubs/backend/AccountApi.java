/*
 * Stand-in backend, account area: captchas (the server log stands in for SMS/e-mail), register,
 * login by password or captcha, password reset, name/phone/e-mail edits, head upload, logout and
 * contracts.
 */
package stubs.backend;

import static stubs.backend.BackendServer.arr;
import static stubs.backend.BackendServer.list;
import static stubs.backend.BackendServer.pick;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbetia.ApartmentLock.http.ApiErrorCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class AccountApi {
    private static final long CAPTCHA_MILLIS = 5 * 60 * 1000;

    private static class Captcha {
        String code;
        long expires;
        boolean verified;
    }

    private final BackendServer s;
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    AccountApi(BackendServer s) {
        this.s = s;
        s.route("POST", "/v1/api/captchas/generation", true, this::generate);
        s.route("POST", "/v1/api/captchas/verification", true, r -> {
            check(r.need("account"), r.i("captchaType"), r.s("captcha"), false);
            return null;
        });
        s.route("POST", "/v1/api/users/register", true, this::register);
        s.route("POST", "/v1/api/users/login", true, this::login);
        s.route("PUT", "/v1/api/users/password/resetting", true, this::reset);
        s.route("PUT", "/v1/api/users/names", false, r -> {
            JsonObject u = s.self(r, r.l("id"));
            u.addProperty("name", r.need("name"));
            JsonObject data = new JsonObject();
            data.add("user", userOut(u));
            return data;
        });
        s.route("PUT", "/v1/api/users/phones", false, r -> edit(r, "phone", ApiErrorCode.PHONE_ALREADY_EXISTS));
        s.route("PUT", "/v1/api/users/emails", false, r -> edit(r, "email", ApiErrorCode.EMAIL_ALREADY_EXISTS));
        s.route("PUT", "/v1/api/users/{id}/head", false, this::head);
        s.route("DELETE", "/v1/api/users/logout", false, r -> {
            s.dropToken(r.token);
            return null;
        });
        s.route("GET", "/v1/api/tenants/{tenantId}/contracts", false, r -> {
            List<JsonObject> all = contracts(s.self(r, r.pathLong(0)), null);
            JsonObject data = new JsonObject();
            data.addProperty("totalCount", String.valueOf(all.size()));
            data.add("result", BackendServer.page(all, r.i("offset"), r.i("limit")));
            return data;
        });
        s.route("GET", "/v1/api/rooms/{roomId}/contracts", false, r -> {
            s.room(r, r.pathLong(0));
            JsonArray a = new JsonArray();
            for (JsonObject c : contracts(s.user(r.userId), r.path.get(0))) a.add(c);
            return a;
        });
    }

    String lastCaptcha(String account, int type) {
        return sent.get(account + " " + type);
    }

    private JsonObject find(String account) {
        for (JsonObject u : list(arr(s.db, "users"))) {
            if (account.equals(str(u, "phone")) || account.equals(str(u, "email"))) return u;
        }
        return null;
    }

    private Object generate(BackendServer.Req r) {
        String account = r.need("account");
        int type = r.i("captchaType");
        if (type == 1 && find(account) != null) {
            throw new BackendServer.Fail(account.contains("@") ? ApiErrorCode.EMAIL_ALREADY_EXISTS : ApiErrorCode.PHONE_ALREADY_EXISTS, "this account is already registered");
        }
        if (type != 1 && find(account) == null) throw new BackendServer.Fail(ApiErrorCode.ACCOUNT_NOT_EXIST, "this account does not exist");
        Captcha c = new Captcha();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = System.currentTimeMillis() + CAPTCHA_MILLIS;
        captchas.put(account + " " + type, c);
        sent.put(account + " " + type, c.code);
        System.out.println("captcha " + account + " " + type + " " + c.code);
        return null;
    }

    /** Checks a captcha; consume uses it up, otherwise it is marked verified (for register). */
    private void check(String account, int type, String code, boolean consume) {
        Captcha c = captchas.get(account + " " + type);
        if (c == null || c.expires < System.currentTimeMillis()) {
            throw new BackendServer.Fail(ApiErrorCode.VERIFICATION_CODE_FAILED, "the captcha has expired, please get a new one");
        }
        if (!c.code.equals(code)) throw new BackendServer.Fail(ApiErrorCode.VERIFICATIOM_CODE_INCONSISTENCY, "wrong captcha");
        if (consume) captchas.remove(account + " " + type);
        else c.verified = true;
    }

    private Object register(BackendServer.Req r) {
        String account = r.need("account"), password = r.need("password");
        boolean email = account.contains("@");
        if (find(account) != null) {
            throw new BackendServer.Fail(email ? ApiErrorCode.EMAIL_ALREADY_EXISTS : ApiErrorCode.PHONE_ALREADY_EXISTS, "this account is already registered");
        }
        Captcha c = captchas.get(account + " 1");
        if (c == null || !c.verified || c.expires < System.currentTimeMillis()) {
            throw new BackendServer.Fail(ApiErrorCode.VERIFICATION_CODE_FAILED, "please verify the captcha first");
        }
        captchas.remove(account + " 1");
        JsonObject u = new JsonObject();
        u.addProperty("id", s.nextId());
        u.addProperty(email ? "email" : "phone", account);
        u.addProperty("password", password);
        arr(s.db, "users").add(u);
        return session(u);
    }

    private Object login(BackendServer.Req r) {
        String account = r.need("account");
        JsonObject u = find(account);
        if (u == null) throw new BackendServer.Fail(ApiErrorCode.ACCOUNT_NOT_EXIST, "this account does not exist");
        if (r.i("loginMode") == 2) {
            check(account, 2, r.s("captcha"), true);
        } else if (!str(u, "password").equals(r.s("password"))) {
            throw new BackendServer.Fail(ApiErrorCode.INCORRECT_PASSWORD, "wrong password");
        }
        return session(u);
    }

    private Object reset(BackendServer.Req r) {
        String account = r.need("account"), password = r.need("password");
        JsonObject u = find(account);
        if (u == null) throw new BackendServer.Fail(ApiErrorCode.ACCOUNT_NOT_EXIST, "this account does not exist");
        check(account, 3, r.s("captcha"), true);
        u.addProperty("password", password);
        return null;
    }

    private Object edit(BackendServer.Req r, String key, int takenCode) {
        JsonObject u = s.self(r, r.l("id"));
        JsonObject other = find(r.need(key));
        if (other != null && other != u) throw new BackendServer.Fail(takenCode, "this " + key + " is already registered");
        u.addProperty(key, r.need(key));
        return null;
    }

    private Object head(BackendServer.Req r) {
        JsonObject u = s.self(r, r.pathLong(0));
        String dataUrl = r.need("base64");
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:image/") || comma < 0) throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "not an image");
        String type = dataUrl.substring(11, dataUrl.indexOf(';') > 0 ? dataUrl.indexOf(';') : comma);
        String path = "heads/" + u.get("id").getAsString() + "-" + s.nextId() + "." + type;
        s.files.put(path, Base64.getMimeDecoder().decode(dataUrl.substring(comma + 1)));
        u.addProperty("headUrlLarge", path);
        return path;
    }

    private JsonObject session(JsonObject u) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.issueToken(u.get("id").getAsLong()));
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        JsonObject data = new JsonObject();
        data.add("user", userOut(u));
        data.add("token", token);
        return data;
    }

    private static JsonObject userOut(JsonObject u) {
        return pick(u, "id", "name", "phone", "email", "headUrlLarge");
    }

    /** The user's contracts, all or those of one room. */
    private static List<JsonObject> contracts(JsonObject u, String roomId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : list(arr(u, "contracts"))) {
            if (roomId == null || roomId.equals(str(c, "roomId"))) l.add(pick(c, "estate", "rentStatus", "roomType", "roomName"));
        }
        return l;
    }
}
