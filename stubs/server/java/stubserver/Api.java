/*
 * Stand-in for the tracking server's web service methods, by the names the app sends
 * (com.fw.gps.util.WebService: GET /<Method>?<key>=<value>&...). Every reply is a JSON object
 * computed from the Store and the request, with the field names and types the app's callers read;
 * every reply carries Result (1 done, 1001 loginId not issued by this server, 0 failed with a
 * Chinese Message).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Api {
    static final List<String> METHODS = Arrays.asList("LoginByUserNamew", "About", "GetTongjiInfo",
            "GetALlDeviceListByGroupId", "SearchDeviceList", "SearchTheDevice", "GetTheDevice",
            "GetDeviceTracking", "GetHistoryListByDeviceId", "GetHistoryListBy5Km", "GetAlarmList",
            "GetAlarmNew", "SendCommand", "CommandList", "ChangePassword", "DeviceInstallation",
            "InstallSearch");

    /** A failed request: Result 0 with a message for the user. */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private final StubServer server;
    private final Store s;

    Api(StubServer server, Store store) {
        this.server = server;
        this.s = store;
    }

    /** Answers one call. host is "host:port" as the client addressed this server. */
    JSONObject call(String method, Map<String, String> p, String host) {
        synchronized (s) {
            try {
                if (!METHODS.contains(method)) {
                    throw new Failure("不支持的方法：" + method);
                }
                if (method.equals("LoginByUserNamew")) {
                    return login(p, host);
                }
                Store.Account a = s.sessions.get(str(p, "loginId"));
                if (a == null || (p.containsKey("userId") && !a.userId.equals(str(p, "userId")))) {
                    return reply(1001, "登录已失效，请重新登录");
                }
                switch (method) {
                    case "About":
                        return reply(1, s.about);
                    case "GetTongjiInfo":
                        return tongji(a);
                    case "GetALlDeviceListByGroupId":
                        return deviceTree(a, p);
                    case "SearchDeviceList":
                        return searchDevices(a, p);
                    case "SearchTheDevice":
                        return searchTheDevice(a, p);
                    case "GetTheDevice":
                        return theDevice(a, p);
                    case "GetDeviceTracking":
                        return tracking(a, p);
                    case "GetHistoryListByDeviceId":
                        return history(a, p, false);
                    case "GetHistoryListBy5Km":
                        return history(a, p, true);
                    case "GetAlarmList":
                        return alarmList(a, p);
                    case "GetAlarmNew":
                        return alarmNew(a, p);
                    case "SendCommand":
                        return sendCommand(a, p);
                    case "CommandList":
                        return commandList(a, p);
                    case "ChangePassword":
                        return changePassword(a, p);
                    case "DeviceInstallation":
                        return install(a, p);
                    default:
                        return installSearch(p);
                }
            } catch (Failure f) {
                return reply(0, f.getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    static JSONObject reply(int result, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("Result", result);
            o.put("Message", message);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static String need(Map<String, String> p, String key) throws Failure {
        String v = str(p, key);
        if (v.length() == 0) {
            throw new Failure("缺少参数：" + key);
        }
        return v;
    }

    private static int intParam(Map<String, String> p, String key, int dflt) throws Failure {
        String v = str(p, key);
        if (v.length() == 0) {
            return dflt;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Failure("参数格式错误：" + key);
        }
    }

    private static long timeParam(Map<String, String> p, String key, boolean endOfDay, long dflt)
            throws Failure {
        String v = str(p, key);
        if (v.length() == 0) {
            return dflt;
        }
        try {
            return Store.parseTime(v, endOfDay);
        } catch (ParseException e) {
            throw new Failure("时间格式错误：" + v);
        }
    }

    private Store.Device device(Store.Account a, Map<String, String> p, String key) throws Failure {
        int id = intParam(p, key, -1);
        Store.Device d = s.device(a, id);
        if (d == null) {
            throw new Failure("设备不存在或无权查看");
        }
        return d;
    }

    private static Set<Integer> idList(String text) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String part : text.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // an empty or foreign entry selects nothing
            }
        }
        return ids;
    }

    /** 0 offline, 1 online and parked, 2 moving, 3 alarm: the icons of the device lists. */
    static int status(Store.Device d) {
        if (d.alarm.length() > 1) {
            return 3;
        }
        if (!d.online) {
            return 0;
        }
        return d.parkedSince != 0 ? 1 : 2;
    }

    static String stateStatus(Store.Device d) {
        if (!d.hasFix() && d.time == 0) {
            return "离线,未定位";
        }
        String s = d.online ? (d.parkedSince != 0 ? "在线,静止" : "在线,行驶") : "离线";
        return d.alarm.length() > 1 ? s + "," + d.alarm : s;
    }

    static String carStatus(Store.Device d) {
        String s = d.acc ? "ACC开" : "ACC关";
        return d.fuelCut ? s + ",断油电" : s;
    }

    /** "2天3小时" style duration from then to now. */
    static String duration(long since) {
        long min = Math.max(0, (System.currentTimeMillis() - since) / 60000L);
        long days = min / 1440, hours = min % 1440 / 60, mins = min % 60;
        StringBuilder b = new StringBuilder();
        if (days > 0) {
            b.append(days).append("天");
        }
        if (hours > 0) {
            b.append(hours).append("小时");
        }
        if (mins > 0 || b.length() == 0) {
            b.append(mins).append("分");
        }
        return b.toString();
    }

    private static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    private String groupName(Store.Device d) {
        Store.Group g = s.groups.get(d.groupId);
        return g == null ? "" : g.name;
    }

    private static void carFields(JSONObject o, Store.Device d) throws JSONException {
        o.put("SN", d.sn);
        o.put("Car", d.car);
        o.put("CarOwner", d.carOwner);
        o.put("CarModel", d.carModel);
    }

    private static boolean matches(String search, String... fields) {
        if (search.length() == 0) {
            return true;
        }
        String q = search.toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) throws Failure {
        int index = Math.max(1, intParam(p, "pageindex", 1));
        int size = intParam(p, "pagesize", all.size());
        if (size <= 0) {
            return all;
        }
        long from = (long) (index - 1) * size;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    // ---- methods -------------------------------------------------------------------------------

    private JSONObject login(Map<String, String> p, String host) throws Failure, JSONException {
        String user = str(p, "userName");
        if (user.length() == 0) {
            throw new Failure("用户名不能为空");
        }
        if (str(p, "passWord").length() == 0) {
            throw new Failure("密码不能为空");
        }
        Store.Account a = s.account(user);
        if (a == null || !a.password.equals(str(p, "passWord"))) {
            throw new Failure("用户名或密码错误");
        }
        String loginId = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(loginId, a);
        JSONObject o = reply(1, "登录成功");
        o.put("UserId", a.userId);
        o.put("LoginId", loginId);
        o.put("UserName", a.displayName);
        o.put("Type", a.type);
        o.put("IsSupervisor", a.isSupervisor);
        o.put("CheckAcc", a.checkAcc);
        o.put("Version", server.servedVersion());
        o.put("VersionName", s.versionName);
        o.put("Path", "http://" + host + "/update/" + s.updateFile);
        return o;
    }

    private JSONObject tongji(Store.Account a) throws JSONException {
        int all = 0, online = 0, alarms = 0, power = 0;
        Set<Integer> seen = new LinkedHashSet<>();
        for (Store.Device d : s.visibleDevices(a)) {
            all++;
            online += d.online ? 1 : 0;
            alarms += d.alarm.length() > 1 ? 1 : 0;
            seen.add(d.id);
        }
        for (Store.Alarm al : s.alarms) {
            if (seen.contains(al.deviceId) && al.status == 0 && al.type.equals("断电报警")) {
                power++;
            }
        }
        JSONObject o = reply(1, "");
        o.put("All", all);
        o.put("OnLine", online);
        o.put("OffLine", all - online);
        o.put("Alarms", alarms);
        o.put("PowerAlarms", power);
        return o;
    }

    private JSONObject groupItem(Store.Account a, Store.Group g, Set<Integer> selected) throws JSONException {
        boolean any = false;
        for (Store.Device d : s.devicesUnder(a, g.id)) {
            any |= selected.contains(d.id);
        }
        JSONObject o = new JSONObject();
        o.put("IsParent", true);
        o.put("GroupId", g.id);
        o.put("ParentId", g.parentId);
        o.put("Name", g.name);
        o.put("Selected", any ? 1 : 0);
        return o;
    }

    private JSONObject deviceItem(Store.Device d, Set<Integer> selected) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("IsParent", false);
        o.put("DeviceId", d.id);
        o.put("ParentId", d.groupId);
        carFields(o, d);
        o.put("EndDate", d.endDate);
        o.put("Selected", selected.contains(d.id) ? 2 : 0);
        o.put("Status", status(d));
        return o;
    }

    /**
     * groupId "" gives the account's top groups (and, for a car or device login, its own devices,
     * which the older login opens from the first reply); a group id gives that group's sub-groups, then its
     * own devices (one parent's children per reply, roots before children).
     */
    private JSONObject deviceTree(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        Set<Integer> selected = idList(str(p, "selectedDevice"));
        JSONArray list = new JSONArray();
        String gid = str(p, "groupId");
        if (gid.length() == 0) {
            for (int root : a.groups) {
                Store.Group g = s.groups.get(root);
                if (g != null && s.sees(a, g)) {
                    list.put(groupItem(a, g, selected));
                }
            }
            if (a.devices != null) {
                // A car or device login gets its own devices with the first reply too.
                for (Store.Device d : s.visibleDevices(a)) {
                    list.put(deviceItem(d, selected));
                }
            }
        } else {
            int id = intParam(p, "groupId", -1);
            Store.Group parent = s.groups.get(id);
            if (parent == null || !s.sees(a, parent)) {
                throw new Failure("分组不存在或无权查看");
            }
            for (Store.Group g : s.groups.values()) {
                if (g.parentId == id && s.sees(a, g)) {
                    list.put(groupItem(a, g, selected));
                }
            }
            for (Store.Device d : s.visibleDevices(a)) {
                if (d.groupId == id) {
                    list.put(deviceItem(d, selected));
                }
            }
        }
        JSONObject o = reply(1, "");
        o.put("List", list);
        return o;
    }

    private JSONObject searchDevices(Store.Account a, Map<String, String> p) throws JSONException {
        Set<Integer> selected = idList(str(p, "selectedDevice"));
        String q = str(p, "search");
        JSONArray list = new JSONArray();
        for (Store.Device d : s.visibleDevices(a)) {
            if (matches(q, d.sn, d.car, d.carOwner, d.carModel, d.carBrand)) {
                list.put(deviceItem(d, selected));
            }
        }
        JSONObject o = reply(1, "");
        o.put("List", list);
        return o;
    }

    /** Looks a device up by its SN (sent as selectedDevice) for the installation screen. */
    private JSONObject searchTheDevice(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        String sn = need(p, "selectedDevice");
        for (Store.Device d : s.visibleDevices(a)) {
            if (d.sn.equalsIgnoreCase(sn)) {
                JSONObject o = reply(1, "");
                o.put("DeviceId", String.valueOf(d.id));
                o.put("SN", d.sn);
                o.put("Group", groupName(d));
                o.put("DeviceType", s.deviceTypes.getOrDefault(d.typeId, ""));
                o.put("DeviceTypeId", d.typeId);
                o.put("StateStatus", stateStatus(d));
                o.put("StateTime", Store.format(d.time));
                o.put("CarId", d.carId);
                o.put("Car", d.car);
                return o;
            }
        }
        throw new Failure("未找到该设备：" + sn);
    }

    private JSONObject theDevice(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        Store.Device d = device(a, p, "deviceId");
        JSONObject o = reply(1, "");
        o.put("DeviceId", d.id);
        o.put("SN", d.sn);
        o.put("Group", groupName(d));
        o.put("StateTime", Store.format(d.time));
        o.put("StateUpdateTime", Store.format(d.updateTime));
        o.put("StateCarStatus", carStatus(d));
        o.put("StateStatus", stateStatus(d));
        o.put("DeviceType", s.deviceTypes.getOrDefault(d.typeId, ""));
        o.put("DeviceTypeId", d.typeId);
        o.put("CarId", d.carId);
        o.put("Car", d.car);
        o.put("CarOwner", d.carOwner);
        o.put("CarBrand", d.carBrand);
        o.put("CarModel", d.carModel);
        o.put("CarColor", d.carColor);
        o.put("CarSalesmanName", d.salesman);
        o.put("ServiceType", String.valueOf(d.serviceType));
        o.put("StartDate", d.startDate);
        o.put("EndDate", d.endDate);
        return o;
    }

    private JSONObject trackItem(Store.Device d) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("DeviceId", d.id);
        carFields(o, d);
        o.put("StateBLat", d.hasFix() ? coord(d.lat) : "");
        o.put("StateBLng", d.hasFix() ? coord(d.lng) : "");
        o.put("StateOnline", d.online);
        o.put("StateAlarm", d.alarm);
        o.put("StateParkingTime", d.online && d.parkedSince != 0 ? duration(d.parkedSince) : "");
        o.put("StateDirection", d.direction);
        o.put("StateSpeed", String.valueOf(d.online ? d.speed : 0));
        o.put("StateTime", Store.format(d.time));
        o.put("StateUpdateTime", Store.format(d.updateTime));
        o.put("StateCarStatus", carStatus(d));
        o.put("StateStatus", stateStatus(d));
        o.put("StateAddress", d.address);
        o.put("State010Time", String.valueOf(d.interval));
        return o;
    }

    private JSONObject tracking(Store.Account a, Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id : idList(str(p, "selectedDevice"))) {
            Store.Device d = s.device(a, id);
            if (d != null) {
                list.put(trackItem(d));
            }
        }
        JSONObject o = reply(1, "");
        o.put("List", list);
        return o;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    /**
     * History points of one device, oldest first. By time: those in [startTime, endTime]. The 5 km
     * call: the last km kilometres driven up to endTime (or now), whatever startTime says.
     */
    private JSONObject history(Store.Account a, Map<String, String> p, boolean byDistance)
            throws Failure, JSONException {
        Store.Device d = device(a, p, "deviceId");
        List<Store.Point> all = s.history.getOrDefault(d.id, Collections.emptyList());
        long end = timeParam(p, "endTime", true, Long.MAX_VALUE);
        List<Store.Point> pts = new ArrayList<>();
        if (byDistance) {
            int km = intParam(p, "km", 5);
            double metres = 0;
            Store.Point last = null;
            for (int i = all.size() - 1; i >= 0; i--) {
                Store.Point pt = all.get(i);
                if (pt.time > end) {
                    continue;
                }
                if (metres >= km * 1000.0) {
                    break;
                }
                if (pt.gps) {
                    if (last != null) {
                        metres += distance(last.lat, last.lng, pt.lat, pt.lng);
                    }
                    last = pt;
                }
                pts.add(0, pt);
            }
        } else {
            long start = timeParam(p, "startTime", false, 0);
            if (start > end) {
                throw new Failure("开始时间不能晚于结束时间");
            }
            for (Store.Point pt : all) {
                if (pt.time >= start && pt.time <= end) {
                    pts.add(pt);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Store.Point pt : page(pts, p)) {
            JSONObject o = new JSONObject();
            o.put("Time", Store.format(pt.time));
            o.put("BLat", pt.lat);
            o.put("BLng", pt.lng);
            o.put("Speed", String.valueOf(pt.speed));
            o.put("Direction", pt.direction);
            o.put("GPS", pt.gps ? "是" : "否");
            o.put("Drive", pt.speed > 0 ? "是" : "否");
            o.put("Alarm", pt.alarm);
            o.put("Status", pt.speed > 0 ? "ACC开,行驶" : "ACC关,静止");
            o.put("CreateTime", Store.format(pt.time + 3000));
            list.put(o);
        }
        JSONObject o = reply(1, pts.isEmpty() ? "该时间段没有轨迹数据" : "");
        o.put("Total", pts.size());
        o.put("List", list);
        return o;
    }

    private JSONObject alarmItem(Store.Alarm al, Store.Device d) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("AlarmRecordId", al.id);
        o.put("DeviceId", String.valueOf(d.id));
        carFields(o, d);
        o.put("Group", groupName(d));
        o.put("AlarmType", al.type);
        o.put("Status", al.status);
        o.put("StatusStr", Store.ALARM_STATUS[Math.max(0, Math.min(3, al.status))]);
        o.put("STime", Store.format(al.sTime));
        o.put("ETime", Store.format(al.eTime));
        return o;
    }

    /** The account's alarms, newest first. */
    private List<Store.Alarm> alarmsOf(Store.Account a) {
        List<Store.Alarm> out = new ArrayList<>();
        for (Store.Alarm al : s.alarms) {
            if (s.device(a, al.deviceId) != null) {
                out.add(al);
            }
        }
        out.sort((x, y) -> x.sTime != y.sTime ? Long.compare(y.sTime, x.sTime) : Integer.compare(y.id, x.id));
        return out;
    }

    private JSONObject alarmList(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        String q = str(p, "search");
        String type = str(p, "alarmType");
        if (type.matches("\\d+")) {
            int i = Integer.parseInt(type);
            if (i < 1 || i > Store.ALARM_TYPES.length) {
                throw new Failure("报警类型错误：" + type);
            }
            type = Store.ALARM_TYPES[i - 1];
        }
        int status = intParam(p, "status", -1);
        long start = timeParam(p, "start", false, 0);
        long end = timeParam(p, "end", true, Long.MAX_VALUE);
        List<Store.Alarm> hits = new ArrayList<>();
        for (Store.Alarm al : alarmsOf(a)) {
            Store.Device d = s.devices.get(al.deviceId);
            if ((type.length() == 0 || type.equals(al.type)) && (status < 0 || status == al.status)
                    && al.sTime >= start && al.sTime <= end
                    && matches(q, d.sn, d.car, d.carOwner, d.carModel, groupName(d))) {
                hits.add(al);
            }
        }
        JSONArray list = new JSONArray();
        for (Store.Alarm al : page(hits, p)) {
            list.put(alarmItem(al, s.devices.get(al.deviceId)));
        }
        JSONObject o = reply(1, "");
        o.put("Total", hits.size());
        o.put("List", list);
        return o;
    }

    /**
     * Alarms since the cursor "time" (the Time of the previous reply), newest first; with no cursor,
     * the pending ones. Time is the cursor for the next call.
     */
    private JSONObject alarmNew(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        long now = System.currentTimeMillis();
        String cursor = str(p, "time");
        long since = timeParam(p, "time", false, 0);
        JSONArray list = new JSONArray();
        for (Store.Alarm al : alarmsOf(a)) {
            if (cursor.length() == 0 ? al.status == 0 : al.sTime > since) {
                list.put(alarmItem(al, s.devices.get(al.deviceId)));
            }
        }
        JSONObject o = reply(1, "");
        o.put("Time", Store.format(now - now % 1000));
        o.put("List", list);
        return o;
    }

    private static final String[] COMMAND_NAMES = {"", "回传间隔", "超速设置", "断油电", "终端复位", "更改IP",
            "设置APN", "GPS开关", "监听"};

    /** Checks a command's contents and, for an online device, applies it to the device. */
    private static void checkCommand(int type, String c1, String c2) throws Failure {
        boolean ok;
        switch (type) {
            case 1:
                ok = c1.matches("\\d{1,5}") && (c2.length() == 0 || c2.matches("\\d{1,6}"));
                break;
            case 2:
                ok = c1.matches("\\d{1,3}") && (c2.length() == 0 || c2.matches("\\d{1,4}"));
                break;
            case 3:
            case 7:
                ok = c1.equals("0") || c1.equals("1");
                break;
            case 4:
                ok = true;
                break;
            case 5:
                ok = c1.length() > 0 && c2.matches("\\d{1,5}");
                break;
            case 6:
                ok = c1.length() > 0;
                break;
            case 8:
                ok = c1.matches("\\+?\\d{3,20}");
                break;
            default:
                throw new Failure("不支持的命令类型：" + type);
        }
        if (!ok) {
            throw new Failure(COMMAND_NAMES[type] + "命令参数错误");
        }
    }

    private static void apply(Store.Device d, Store.Command c) {
        switch (c.type) {
            case 1:
                d.interval = Integer.parseInt(c.content);
                break;
            case 3:
                d.fuelCut = c.content.equals("1");
                break;
            default:
                d.settings.put(COMMAND_NAMES[c.type], c.content2.length() > 0 ? c.content + "," + c.content2 : c.content);
        }
    }

    private JSONObject sendCommand(Store.Account a, Map<String, String> p) throws Failure {
        Store.Device d = device(a, p, "deviceId");
        int type = intParam(p, "type", -1);
        String c1 = str(p, "content1"), c2 = str(p, "content2");
        checkCommand(type, c1, c2);
        Store.Command c = new Store.Command();
        c.id = s.nextCommandId();
        c.deviceId = d.id;
        c.type = type;
        c.content = c1;
        c.content2 = c2;
        c.createName = a.displayName;
        c.createTime = c.updateTime = System.currentTimeMillis();
        c.sendtype = "1";
        c.status = d.online ? "发送成功" : "等待发送";
        s.commands.add(c);
        if (d.online) {
            apply(d, c);
            return reply(1, COMMAND_NAMES[type] + "命令发送成功");
        }
        return reply(1, "设备离线，命令已保存，设备上线后发送");
    }

    private JSONObject commandList(Store.Account a, Map<String, String> p) throws Failure, JSONException {
        Store.Device d = device(a, p, "deviceId");
        JSONArray list = new JSONArray();
        for (Store.Command c : s.commands) {
            if (c.deviceId != d.id) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("CommandId", c.id);
            o.put("DeviceId", d.id);
            o.put("Type", String.valueOf(c.type));
            o.put("Content", c.content);
            o.put("Content2", c.content2);
            o.put("Status", c.status);
            o.put("CreateName", c.createName);
            o.put("CreateTime", Store.format(c.createTime));
            o.put("UpdateTime", Store.format(c.updateTime));
            o.put("Sendtype", c.sendtype);
            carFields(o, d);
            list.put(o);
        }
        JSONObject o = reply(1, "");
        o.put("List", list);
        return o;
    }

    private JSONObject changePassword(Store.Account a, Map<String, String> p) throws Failure {
        if (!a.password.equals(str(p, "oldPassword"))) {
            throw new Failure("原密码错误");
        }
        String n = str(p, "newPassword");
        if (n.length() < 6) {
            throw new Failure("新密码不能少于6位");
        }
        a.password = n;
        return reply(1, "密码修改成功");
    }

    private JSONObject install(Store.Account a, Map<String, String> p) throws Failure {
        Store.Device d = device(a, p, "deviceId");
        if (d.installed()) {
            throw new Failure("该设备已安装在车辆" + d.car + "上");
        }
        String car = need(p, "carName");
        for (Store.Device other : s.devices.values()) {
            if (other.car.equals(car)) {
                throw new Failure("车牌号" + car + "已存在");
            }
        }
        String owner = need(p, "owner");
        String images = str(p, "ImagesPath");
        for (String part : images.split(",")) {
            int colon = part.indexOf(':');
            String id = colon < 0 ? part.trim() : part.substring(colon + 1).trim();
            if (id.length() > 0 && server.storedFile(id) == null) {
                throw new Failure("图片未上传：" + id);
            }
        }
        int serviceType = intParam(p, "serviceType", 0);
        String start = str(p, "startDate"), end = str(p, "endDate"), date = str(p, "installDate");
        long installTime = timeParam(p, "installDate", false, System.currentTimeMillis());
        timeParam(p, "startDate", false, 0);
        timeParam(p, "endDate", true, 0);

        int maxCar = 100;
        for (Store.Device other : s.devices.values()) {
            try {
                maxCar = Math.max(maxCar, Integer.parseInt(other.carId));
            } catch (NumberFormatException ignored) {
                // a device without a car
            }
        }
        d.carId = String.valueOf(maxCar + 1);
        d.car = car;
        d.carOwner = owner;
        d.carBrand = str(p, "brand");
        d.carModel = str(p, "model");
        d.carColor = str(p, "color");
        d.salesman = str(p, "salesmanName");
        d.serviceType = serviceType;
        d.startDate = start;
        d.endDate = end;

        Store.Installation in = new Store.Installation();
        in.deviceId = d.id;
        in.car = car;
        in.brand = d.carBrand;
        in.model = d.carModel;
        in.acc = str(p, "installAcc");
        in.pump = str(p, "installPump");
        in.anode = str(p, "installAnode");
        in.cathode = str(p, "installCathode");
        in.place = str(p, "installPlace");
        in.placeMark = str(p, "installPlaceMark");
        in.installDate = date;
        in.images = images;
        in.time = installTime;
        s.installations.add(in);
        return reply(1, "安装信息提交成功");
    }

    /** Past installations by car brand and model: how often, and the latest wiring. */
    private JSONObject installSearch(Map<String, String> p) throws JSONException {
        String q = str(p, "search");
        Map<String, List<Store.Installation>> byModel = new LinkedHashMap<>();
        List<Store.Installation> sorted = new ArrayList<>(s.installations);
        sorted.sort((x, y) -> Long.compare(y.time, x.time));
        for (Store.Installation in : sorted) {
            if (matches(q, in.brand, in.model, in.brand + in.model, in.car)) {
                byModel.computeIfAbsent(in.brand + "\u0000" + in.model, k -> new ArrayList<>()).add(in);
            }
        }
        JSONArray list = new JSONArray();
        for (List<Store.Installation> group : byModel.values()) {
            Store.Installation latest = group.get(0);
            JSONObject o = new JSONObject();
            o.put("Brand", latest.brand);
            o.put("Model", latest.model);
            o.put("Times", String.valueOf(group.size()));
            o.put("InstallAcc", latest.acc);
            o.put("InstallPump", latest.pump);
            o.put("InstallAnode", latest.anode);
            o.put("InstallCathode", latest.cathode);
            o.put("InstallPlace", latest.place);
            o.put("InstallPlaceMark", latest.placeMark);
            list.put(o);
        }
        JSONObject o = reply(1, "");
        o.put("List", list);
        return o;
    }
}
