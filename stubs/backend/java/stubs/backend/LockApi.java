/*
 * Stand-in backend, lock area (what the app reports after talking to a lock over Bluetooth): admin
 * passwords for opening, open logs read from the lock, passwords the lock stored or deleted, and the
 * sync of the lock's password slots against the server's list.
 */
package stubs.backend;

import static stubs.backend.BackendServer.arr;
import static stubs.backend.BackendServer.list;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obbetia.ApartmentLock.http.ApiErrorCode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LockApi {
    /** Password status on the app's scale (status1..15): 1 adding through the gateway, 3 waiting for deletion from the lock, 6 stored on the lock. */
    static final int STATUS_ADDING = 1, STATUS_DELETING = 3, STATUS_ON_LOCK = 6;
    /** The app's own codes for these cases (AddPwdActivity toasts code_43037 and code_43005). */
    static final int PWD_IN_BLACKLIST = 43037, NO_FREE_SLOT = 43005;
    static final int SLOTS = 32;
    /** Alarm codes as the lock reports them (illegal operation, forced removal, not shut), to the codes the open records read. */
    private static final Map<String, String> ALARM_CODES = Map.of("51", "1", "4", "4", "7", "3");

    private final BackendServer s;

    LockApi(BackendServer s) {
        this.s = s;
        for (JsonObject room : list(arr(s.db, "rooms"))) {
            for (JsonObject d : list(arr(room, "devices"))) {
                for (JsonObject p : list(arr(d, "passwords"))) {
                    p.add("deviceId", d.get("id"));
                    if (!p.has("createBy")) p.addProperty("createBy", room.get("tenantId").getAsString());
                }
            }
        }
        s.route("GET", "/v1/api/locks/{deviceId}/passwords/bluetooth", false, r -> {
            JsonObject lock = s.device(r, r.path.get(0));
            JsonArray a = arr(lock, "adminPwds").deepCopy();
            if (mainPwd(lock) != null) a.add(mainPwd(lock));
            return a;
        });
        s.route("POST", "/v1/api/devices/logs", false, this::saveLogs);
        s.route("POST", "/v1/api/locks/passwords/save", false, this::save);
        s.route("DELETE", "/v1/api/locks/passwords/{id}/delete", false, r -> delete(r, r.path.get(0)));
        s.route("DELETE", "/v1/api/locks/passwords/{ids}/delete/batch", false, r -> delete(r, r.path.get(0).split(",")));
        s.route("POST", "/v1/api/locks/passwords/sync", false, this::sync);
    }

    static String mainPwd(JsonObject lock) {
        for (JsonObject p : list(arr(lock, "passwords"))) {
            if (p.get("type").getAsInt() == 4) return str(p, "password");
        }
        return null;
    }

    /** Passwords a new one may not equal: the admin passwords and those the lock holds. */
    static List<String> blacklist(JsonObject lock) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : arr(lock, "adminPwds")) l.add(e.getAsString());
        for (JsonObject p : list(arr(lock, "passwords"))) l.add(str(p, "password"));
        return l;
    }

    /** The lowest lock slot no password uses, 0 when all are taken. */
    static int freeSlot(JsonObject lock) {
        for (int slot = 1; slot <= SLOTS; slot++) {
            if (atSlot(lock, slot) == null) return slot;
        }
        return 0;
    }

    static JsonObject atSlot(JsonObject lock, int slot) {
        for (JsonObject p : list(arr(lock, "passwords"))) {
            if (p.get("deviceUserId").getAsInt() == slot) return p;
        }
        return null;
    }

    static JsonObject findPwd(JsonObject lock, String id) {
        for (JsonObject p : list(arr(lock, "passwords"))) {
            if (str(p, "id").equals(id)) return p;
        }
        return null;
    }

    /** A password as the app reads it, with realStatus 1 in force, 2 not started, 3 expired. */
    static JsonObject pwdOut(JsonObject p) {
        JsonObject out = p.deepCopy();
        String now = BackendServer.now();
        out.addProperty("realStatus", now.compareTo(str(p, "startTime")) < 0 ? "2" : now.compareTo(str(p, "endTime")) > 0 ? "3" : "1");
        return out;
    }

    static JsonObject newPwd(BackendServer s, JsonObject lock, int slot, BackendServer.Req r) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(s.nextId()));
        p.add("deviceId", lock.get("id"));
        p.addProperty("deviceUserId", slot);
        arr(lock, "passwords").add(p);
        fill(p, r);
        return p;
    }

    private static void fill(JsonObject p, BackendServer.Req r) {
        p.addProperty("username", r.s("username"));
        p.addProperty("password", r.need("password"));
        p.addProperty("startTime", r.need("startTime"));
        p.addProperty("endTime", r.need("endTime"));
        p.addProperty("createBy", r.s("createBy") == null ? String.valueOf(r.userId) : r.s("createBy"));
        p.addProperty("type", r.s("type") == null ? 1 : r.i("type"));
    }

    private Object saveLogs(BackendServer.Req r) {
        if (r.body == null || !r.body.isJsonArray()) throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "a list of logs is expected");
        JsonObject user = s.user(r.userId);
        for (JsonObject in : list(r.body.getAsJsonArray())) {
            JsonObject lock = s.device(r, str(in, "deviceId"));
            String pattern = str(in, "pattern"), alarm = str(in, "alarmCode"), slot = str(in, "deviceUserId");
            JsonObject log = new JsonObject();
            log.addProperty("pattern", pattern != null && pattern.matches("\\d+") ? Integer.parseInt(pattern) : 0);
            log.addProperty("createTime", openTime(str(in, "openTime")));
            log.addProperty("type", alarm == null || alarm.isEmpty() ? 1 : 7);
            log.addProperty("alarmCode", alarm == null ? null : ALARM_CODES.getOrDefault(alarm, alarm));
            JsonObject owner = slot != null && slot.matches("\\d+") ? atSlot(lock, Integer.parseInt(slot)) : null;
            log.addProperty("name", "8".equals(pattern) ? (str(user, "name") != null ? str(user, "name") : str(user, "phone"))
                    : owner != null ? str(owner, "username") : "");
            arr(lock, "logs").add(log);
            if (str(in, "batteryCapacity") != null) lock.addProperty("batteryCapacity", str(in, "batteryCapacity"));
        }
        return null;
    }

    /** Lock times come as epoch seconds (decimal or hex) or milliseconds. */
    private static String openTime(String t) {
        long v;
        try {
            v = Long.parseLong(t);
        } catch (NumberFormatException e) {
            try {
                v = Long.parseLong(t, 16);
            } catch (NumberFormatException e2) {
                return t != null && t.length() == 19 ? t : BackendServer.now();
            }
        }
        if (v > 100000000000L) v /= 1000;
        return BackendServer.TIME.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(v), ZoneId.systemDefault()));
    }

    /** The lock stored a password: record it and answer the passwords still to be deleted from it. */
    private Object save(BackendServer.Req r) {
        JsonObject lock = s.device(r, r.need("deviceId"));
        int slot = r.i("deviceUserId");
        JsonObject p = atSlot(lock, slot);
        if (p == null) p = newPwd(s, lock, slot, r);
        else fill(p, r);
        p.addProperty("status", STATUS_ON_LOCK);
        JsonArray deletions = new JsonArray();
        for (JsonObject q : list(arr(lock, "passwords"))) {
            if (q.get("status").getAsInt() == STATUS_DELETING) deletions.add(pwdOut(q));
        }
        JsonObject data = new JsonObject();
        data.add("deletions", deletions);
        return data;
    }

    private Object delete(BackendServer.Req r, String... ids) {
        int removed = 0;
        for (JsonObject lock : s.devices(r.userId, 108)) {
            for (Iterator<JsonElement> it = arr(lock, "passwords").iterator(); it.hasNext(); ) {
                String id = str(it.next().getAsJsonObject(), "id");
                for (String wanted : ids) {
                    if (wanted.trim().equals(id)) {
                        it.remove();
                        removed++;
                        break;
                    }
                }
            }
        }
        if (removed == 0) throw new BackendServer.Fail(ApiErrorCode.DELETED_FAILED, "no such password");
        return null;
    }

    /**
     * Compares the lock's slots with the server's list: passwords the lock lacks are additions,
     * ones it holds inactive though in force are updations, slots the server keeps nothing for are
     * deletions. Records already gone from or confirmed by the lock are settled on the way.
     */
    private Object sync(BackendServer.Req r) {
        JsonObject lock = s.device(r, r.need("deviceId"));
        Set<Integer> active = ints(r, "activeUserIds"), inactive = ints(r, "inactiveUserIds"), onLock = new HashSet<>(active);
        onLock.addAll(inactive);
        JsonArray additions = new JsonArray(), updations = new JsonArray(), deletions = new JsonArray();
        Set<Integer> kept = new HashSet<>();
        for (Iterator<JsonElement> it = arr(lock, "passwords").iterator(); it.hasNext(); ) {
            JsonObject p = it.next().getAsJsonObject();
            int slot = p.get("deviceUserId").getAsInt(), status = p.get("status").getAsInt();
            String real = str(pwdOut(p), "realStatus");
            if (status == STATUS_DELETING) {
                if (!onLock.contains(slot)) it.remove();
                continue;
            }
            kept.add(slot);
            if (status == STATUS_ADDING && active.contains(slot)) p.addProperty("status", STATUS_ON_LOCK);
            if (!onLock.contains(slot) && !real.equals("3")) additions.add(pwdOut(p));
            else if (inactive.contains(slot) && real.equals("1")) updations.add(pwdOut(p));
        }
        for (int slot : onLock) {
            if (kept.contains(slot)) continue;
            JsonObject p = atSlot(lock, slot);
            if (p == null) {
                p = new JsonObject();
                p.add("deviceId", lock.get("id"));
                p.addProperty("deviceUserId", slot);
            }
            deletions.add(p.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("additions", additions);
        data.add("updations", updations);
        data.add("deletions", deletions);
        return data;
    }

    private static Set<Integer> ints(BackendServer.Req r, String key) {
        Set<Integer> set = new HashSet<>();
        JsonElement e = r.body != null && r.body.isJsonObject() ? r.body.getAsJsonObject().get(key) : null;
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) set.add(x.getAsInt());
        }
        return set;
    }
}
