/*
 * Stand-in backend, room area: a tenant's rooms with their passwords, logs and devices, door-open
 * logs, meter readings, lock info by ieee, and passwords added or removed through the gateway.
 */
package stubs.backend;

import static stubs.backend.BackendServer.arr;
import static stubs.backend.BackendServer.list;
import static stubs.backend.BackendServer.pick;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obbetia.ApartmentLock.http.ApiErrorCode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class RoomApi {
    static final String[] DEVICE_KEYS = {"id", "deviceType", "ieee", "channel", "onlineStatus", "gatewaySnid", "createTime", "batteryCapacity"};

    private final BackendServer s;

    RoomApi(BackendServer s) {
        this.s = s;
        readings();
        s.route("GET", "/v1/api/tenants/{tenantId}/rooms", false, r -> {
            s.self(r, r.pathLong(0));
            JsonArray a = new JsonArray();
            for (JsonObject room : s.rooms(r.userId)) a.add(roomOut(room));
            return a;
        });
        s.route("GET", "/v1/api/devices/logs", false, r -> {
            List<JsonObject> logs = new ArrayList<>();
            for (JsonObject log : logs(s.device(r, r.need("deviceId")))) {
                if (BackendServer.inRange(str(log, "createTime"), r.s("startTime"), r.s("endTime"))) logs.add(log);
            }
            JsonObject data = new JsonObject();
            data.addProperty("pageNo", r.i("offset"));
            data.addProperty("totalCount", logs.size());
            data.add("result", BackendServer.page(logs, r.i("offset"), r.i("limit")));
            return data;
        });
        s.route("GET", "/v1/api/tenants/{deviceId}/deviceData", false, r -> {
            List<JsonObject> readings = list(arr(s.device(r, r.path.get(0)), "readings"));
            JsonObject data = new JsonObject();
            int month = 0;
            String thisMonth = BackendServer.now().substring(0, 7);
            for (JsonObject x : readings) {
                if (str(x, "createTime").startsWith(thisMonth)) month += x.get("use").getAsInt();
            }
            data.addProperty("deviceDataMonth", month);
            data.addProperty("deviceDataDay", readings.isEmpty() ? 0 : readings.get(0).get("use").getAsInt());
            data.addProperty("deviceDataTotal", readings.isEmpty() ? 0 : readings.get(0).get("total").getAsInt());
            data.addProperty("deviceDataUpdateTime", readings.isEmpty() ? BackendServer.now() : str(readings.get(0), "createTime"));
            return data;
        });
        s.route("GET", "/v1/api/devices/logs/deviceData", false, r -> {
            JsonObject d = s.device(r, r.need("deviceId"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject x : list(arr(d, "readings"))) {
                if (!BackendServer.inRange(str(x, "createTime"), r.s("startTime"), r.s("endTime"))) continue;
                JsonObject row = pick(d, "id", "deviceType");
                row.add("createTime", x.get("createTime"));
                row.add("useDeviceData", x.get("use"));
                row.add("useTotalDeviceData", x.get("total"));
                rows.add(row);
            }
            JsonObject data = new JsonObject();
            data.addProperty("totalCount", rows.size());
            data.add("result", BackendServer.page(rows, r.i("offset"), r.i("limit")));
            return data;
        });
        s.route("GET", "/v1/api/locks/{ieee}/deviceInfo", false, r -> {
            for (JsonObject d : s.devices(r.userId, 108)) {
                if (Long.parseLong(str(d, "ieee")) != r.pathLong(0)) continue;
                JsonObject out = pick(d, DEVICE_KEYS);
                out.addProperty("mainPwd", LockApi.mainPwd(d));
                out.add("blacklist", BackendServer.strings(LockApi.blacklist(d)));
                int slot = LockApi.freeSlot(d);
                if (slot > 0) out.addProperty("useUserId", String.valueOf(slot));
                return out;
            }
            throw new BackendServer.Fail(ApiErrorCode.PERMISSION_DENIED, "no such lock " + r.path.get(0));
        });
        s.route("POST", "/v1/api/locks/passwords", false, this::passwords);
    }

    /** Meter seeds hold day usages (dayUse[0] = today) and a base total; they become dated readings, newest first. */
    private void readings() {
        for (JsonObject room : list(arr(s.db, "rooms"))) {
            for (JsonObject d : list(arr(room, "devices"))) {
                if (!d.has("dayUse")) continue;
                JsonArray use = d.getAsJsonArray("dayUse"), readings = new JsonArray();
                int total = d.get("baseTotal").getAsInt();
                for (JsonElement u : use) total += u.getAsInt();
                for (int i = 0; i < use.size(); i++) {
                    JsonObject x = new JsonObject();
                    x.addProperty("createTime", LocalDate.now().minusDays(i) + " 00:00:00");
                    x.add("use", use.get(i));
                    x.addProperty("total", total);
                    readings.add(x);
                    total -= use.get(i).getAsInt();
                }
                d.add("readings", readings);
            }
        }
    }

    /** A lock's open logs, newest first. */
    private static List<JsonObject> logs(JsonObject lock) {
        List<JsonObject> l = list(arr(lock, "logs"));
        l.sort(Comparator.comparing((JsonObject o) -> str(o, "createTime")).reversed());
        return l;
    }

    private JsonObject roomOut(JsonObject room) {
        JsonObject out = pick(room, "roomId", "estate", "roomName", "startTime", "endTime");
        JsonArray passwords = new JsonArray(), devices = new JsonArray(), logs = new JsonArray();
        List<JsonObject> allLogs = new ArrayList<>();
        for (JsonObject d : list(arr(room, "devices"))) {
            devices.add(pick(d, DEVICE_KEYS));
            for (JsonObject p : list(arr(d, "passwords"))) passwords.add(LockApi.pwdOut(p));
            for (JsonObject log : list(arr(d, "logs"))) if (log.get("type").getAsInt() != 7) allLogs.add(log);
        }
        allLogs.sort(Comparator.comparing((JsonObject o) -> str(o, "createTime")).reversed());
        for (JsonObject log : allLogs.subList(0, Math.min(3, allLogs.size()))) logs.add(log);
        out.add("passwords", passwords);
        out.add("logs", logs);
        out.add("devices", devices);
        return out;
    }

    /** Gateway path: action 1 adds a password (pending until the lock has it), 3 marks one for deletion. */
    private Object passwords(BackendServer.Req r) {
        JsonObject lock = s.device(r, r.need("deviceId"));
        if (r.i("action") == 3) {
            JsonObject p = LockApi.findPwd(lock, r.need("id"));
            if (p == null) throw new BackendServer.Fail(ApiErrorCode.DELETED_FAILED, "no such password");
            p.addProperty("status", LockApi.STATUS_DELETING);
            return null;
        }
        if (r.i("action") != 1) throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "unknown action");
        String password = r.need("password"), start = r.need("startTime"), end = r.need("endTime");
        if (LockApi.blacklist(lock).contains(password)) throw new BackendServer.Fail(LockApi.PWD_IN_BLACKLIST, "this password cannot be used");
        if (start.compareTo(end) >= 0) throw new BackendServer.Fail(ApiErrorCode.ENABLE_REQUEST, "the end must be after the start");
        int slot = LockApi.freeSlot(lock);
        if (slot == 0) throw new BackendServer.Fail(LockApi.NO_FREE_SLOT, "the lock has no free password slot");
        JsonObject p = LockApi.newPwd(s, lock, slot, r);
        p.addProperty("status", LockApi.STATUS_ADDING);
        return null;
    }
}
