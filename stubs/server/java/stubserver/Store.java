/*
 * Stand-in for the tracking server's database: accounts, groups, devices with their current
 * state, a day of history points, alarms, commands and installations, read from the data file
 * (stubs/server/data/server-data.json). Times in the file may be written relative to the moment the
 * server loads it ("now", "now-90s", "now-2h", "now-1d3h20m"); history points give their age in
 * minutes. What the app changes (passwords, commands, installations, sessions) is kept in memory
 * only, for as long as the server runs.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Store {
    public static final String RESOURCE = "server-data.json";

    /** Alarm type labels in the order the app's alarm filter numbers them (1..12). */
    public static final String[] ALARM_TYPES = {"应急报警", "低电报警", "断电报警", "震动报警", "超速报警",
            "离省报警", "电子围栏", "上线报警", "行驶报警", "停车报警", "开盖报警", "拆除报警"};
    /** Alarm handling states 0..3. */
    public static final String[] ALARM_STATUS = {"待处理", "处理中", "已处理", "已恢复"};

    public static final class Account {
        public String userName, password, userId, displayName, type, isSupervisor;
        public int checkAcc;
        public List<Integer> groups = new ArrayList<>();
        /** When not null, the account sees only these devices (a car or device login). */
        public Set<Integer> devices;
    }

    public static final class Group {
        public int id, parentId;
        public String name;
    }

    public static final class Device {
        public int id, groupId, serviceType, speed, direction, interval;
        public String sn, typeId, carId, car, carOwner, carBrand, carModel, carColor, salesman;
        public String startDate, endDate, alarm, address;
        public boolean online, acc, fuelCut;
        /** Baidu coordinates; NaN when the device has never had a fix. */
        public double lat = Double.NaN, lng = Double.NaN;
        /** Millis, 0 when unknown. parkedSince 0 means moving (or offline). */
        public long time, updateTime, parkedSince;
        public final Map<String, String> settings = new LinkedHashMap<>();

        public boolean hasFix() {
            return !Double.isNaN(lat) && !Double.isNaN(lng);
        }

        public boolean installed() {
            return carId != null && carId.length() > 0;
        }
    }

    public static final class Point {
        public long time;
        public double lat, lng;
        public int speed, direction;
        public boolean gps;
        public String alarm;
    }

    public static final class Alarm {
        public int id, deviceId, status;
        public String type;
        public long sTime, eTime;
    }

    public static final class Command {
        public int id, deviceId, type;
        public String content, content2, status, createName, sendtype;
        public long createTime, updateTime;
    }

    public static final class Installation {
        public int deviceId;
        public String car, brand, model, acc, pump, anode, cathode, place, placeMark, installDate, images;
        public long time;
    }

    public final long loadedAt;
    public String about;
    public int version;
    public String versionName, updateFile;
    public final Map<String, String> deviceTypes = new LinkedHashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final List<Account> accounts = new ArrayList<>();
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    public final Map<Integer, List<Point>> history = new LinkedHashMap<>();
    public final List<Alarm> alarms = new ArrayList<>();
    public final List<Command> commands = new ArrayList<>();
    public final List<Installation> installations = new ArrayList<>();
    /** loginId -> account, for the sessions this server issued. */
    public final Map<String, Account> sessions = new LinkedHashMap<>();

    private Store(long now) {
        this.loadedAt = now;
    }

    /** Loads the data file from the class path, or from stubs/server/data when run from the project root. */
    public static Store loadDefault() throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            File f = new File("stubs/server/data/" + RESOURCE);
            if (!f.isFile()) {
                throw new IOException(RESOURCE + " is neither on the class path nor in stubs/server/data");
            }
            in = new FileInputStream(f);
        }
        try (InputStream is = in) {
            return parse(new String(readAll(is), StandardCharsets.UTF_8), System.currentTimeMillis());
        }
    }

    public static Store load(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            return parse(new String(readAll(is), StandardCharsets.UTF_8), System.currentTimeMillis());
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static Store parse(String json, long now) throws IOException {
        // Relative times count from the start of the current minute, so that history points fall
        // on whole minutes.
        Store s = new Store(now - now % 60000L);
        try {
            JSONObject o = new JSONObject(json);
            s.about = o.getString("About");
            JSONObject up = o.getJSONObject("Update");
            s.version = up.getInt("Version");
            s.versionName = up.getString("VersionName");
            s.updateFile = up.getString("File");
            JSONObject types = o.getJSONObject("DeviceTypes");
            for (java.util.Iterator<String> it = types.keys(); it.hasNext(); ) {
                String k = it.next();
                s.deviceTypes.put(k, types.getString(k));
            }
            JSONArray a = o.getJSONArray("Groups");
            for (int i = 0; i < a.length(); i++) {
                JSONObject g = a.getJSONObject(i);
                Group group = new Group();
                group.id = g.getInt("GroupId");
                group.parentId = g.getInt("ParentId");
                group.name = g.getString("Name");
                s.groups.put(group.id, group);
            }
            a = o.getJSONArray("Accounts");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Account acc = new Account();
                acc.userName = j.getString("UserName");
                acc.password = j.getString("Password");
                acc.userId = j.getString("UserId");
                acc.displayName = j.getString("DisplayName");
                acc.type = j.getString("Type");
                acc.isSupervisor = j.getString("IsSupervisor");
                acc.checkAcc = j.optInt("CheckAcc", 0);
                JSONArray gs = j.getJSONArray("Groups");
                for (int k = 0; k < gs.length(); k++) {
                    acc.groups.add(gs.getInt(k));
                }
                JSONArray ds = j.optJSONArray("Devices");
                if (ds != null) {
                    acc.devices = new LinkedHashSet<>();
                    for (int k = 0; k < ds.length(); k++) {
                        acc.devices.add(ds.getInt(k));
                    }
                }
                s.accounts.add(acc);
            }
            a = o.getJSONArray("Devices");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Device d = new Device();
                d.id = j.getInt("DeviceId");
                d.sn = j.getString("SN");
                d.groupId = j.getInt("GroupId");
                d.typeId = j.getString("DeviceTypeId");
                d.carId = j.getString("CarId");
                d.car = j.getString("Car");
                d.carOwner = j.getString("CarOwner");
                d.carBrand = j.getString("CarBrand");
                d.carModel = j.getString("CarModel");
                d.carColor = j.getString("CarColor");
                d.salesman = j.getString("CarSalesmanName");
                d.serviceType = j.getInt("ServiceType");
                d.startDate = j.getString("StartDate");
                d.endDate = j.getString("EndDate");
                JSONObject st = j.getJSONObject("State");
                d.online = st.getBoolean("Online");
                d.acc = st.getBoolean("Acc");
                String lat = st.getString("BLat"), lng = st.getString("BLng");
                if (lat.length() > 0 && lng.length() > 0) {
                    d.lat = Double.parseDouble(lat);
                    d.lng = Double.parseDouble(lng);
                }
                d.speed = st.getInt("Speed");
                d.direction = st.getInt("Direction");
                d.time = s.time(st.getString("Time"));
                d.updateTime = s.time(st.getString("UpdateTime"));
                d.parkedSince = s.time(st.getString("ParkedSince"));
                d.alarm = st.getString("Alarm");
                d.address = st.getString("Address");
                d.interval = st.getInt("Interval");
                s.devices.put(d.id, d);
            }
            a = o.getJSONArray("Alarms");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Alarm al = new Alarm();
                al.id = j.getInt("AlarmRecordId");
                al.deviceId = j.getInt("DeviceId");
                al.type = j.getString("AlarmType");
                al.status = j.getInt("Status");
                al.sTime = s.time(j.getString("STime"));
                al.eTime = s.time(j.getString("ETime"));
                s.alarms.add(al);
            }
            a = o.getJSONArray("Commands");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Command c = new Command();
                c.id = j.getInt("CommandId");
                c.deviceId = j.getInt("DeviceId");
                c.type = j.getInt("Type");
                c.content = j.getString("Content");
                c.content2 = j.getString("Content2");
                c.status = j.getString("Status");
                c.createName = j.getString("CreateName");
                c.createTime = s.time(j.getString("CreateTime"));
                c.updateTime = c.createTime + 5000;
                c.sendtype = j.getString("Sendtype");
                s.commands.add(c);
            }
            a = o.getJSONArray("Installations");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Installation in = new Installation();
                in.deviceId = j.getInt("DeviceId");
                in.car = j.getString("Car");
                in.brand = j.getString("Brand");
                in.model = j.getString("Model");
                in.acc = j.getString("InstallAcc");
                in.pump = j.getString("InstallPump");
                in.anode = j.getString("InstallAnode");
                in.cathode = j.getString("InstallCathode");
                in.place = j.getString("InstallPlace");
                in.placeMark = j.getString("InstallPlaceMark");
                in.installDate = j.getString("InstallDate");
                in.images = j.getString("ImagesPath");
                in.time = parseTime(in.installDate, false);
                s.installations.add(in);
            }
            // Columns: MinutesAgo, BLat, BLng, Speed, Direction, GPS (1/0), Alarm
            JSONObject h = o.getJSONObject("History");
            for (java.util.Iterator<String> it = h.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray rows = h.getJSONArray(k);
                List<Point> pts = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray r = rows.getJSONArray(i);
                    Point p = new Point();
                    p.time = s.loadedAt - r.getLong(0) * 60000L;
                    p.lat = r.getDouble(1);
                    p.lng = r.getDouble(2);
                    p.speed = r.getInt(3);
                    p.direction = r.getInt(4);
                    p.gps = r.getInt(5) != 0;
                    p.alarm = r.getString(6);
                    pts.add(p);
                }
                pts.sort((x, y) -> Long.compare(x.time, y.time));
                s.history.put(Integer.parseInt(k), pts);
            }
        } catch (JSONException | RuntimeException | ParseException e) {
            throw new IOException("bad data file: " + e, e);
        }
        return s;
    }

    private static final Pattern RELATIVE = Pattern.compile(
            "now(?:-(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?)?");

    /** "" -> 0; "now-1d2h" -> relative to load time; otherwise an absolute time. */
    long time(String text) throws ParseException {
        if (text == null || text.length() == 0) {
            return 0;
        }
        Matcher m = RELATIVE.matcher(text);
        if (m.matches()) {
            long back = 0;
            long[] unit = {86400000L, 3600000L, 60000L, 1000L};
            for (int i = 0; i < 4; i++) {
                if (m.group(i + 1) != null) {
                    back += Long.parseLong(m.group(i + 1)) * unit[i];
                }
            }
            return loadedAt - back;
        }
        return parseTime(text, false);
    }

    private static final String[] PATTERNS = {"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm", "yyyy/MM/dd", "yyyy-MM-dd"};

    /**
     * Parses the date and time forms the app sends. A date without a time means the start of that
     * day, or its last second when endOfDay is set.
     */
    public static long parseTime(String text, boolean endOfDay) throws ParseException {
        String t = text.trim();
        for (String p : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                long ms = d.getTime();
                if (endOfDay && p.length() == 10) {
                    ms += 86399000L;
                }
                return ms;
            }
        }
        throw new ParseException("unknown time format: " + text, 0);
    }

    public static String format(long ms) {
        return ms == 0 ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    // ---- queries -------------------------------------------------------------------------------

    public Account account(String userName) {
        for (Account a : accounts) {
            if (a.userName.equals(userName)) {
                return a;
            }
        }
        return null;
    }

    /** Whether group id lies in the subtree under root (root itself included). */
    public boolean inSubtree(int id, int root) {
        Group g = groups.get(id);
        for (int guard = 0; g != null && guard < 64; guard++) {
            if (g.id == root) {
                return true;
            }
            g = groups.get(g.parentId);
        }
        return false;
    }

    public boolean sees(Account a, Device d) {
        if (a.devices != null && !a.devices.contains(d.id)) {
            return false;
        }
        for (int root : a.groups) {
            if (inSubtree(d.groupId, root)) {
                return true;
            }
        }
        return false;
    }

    public List<Device> visibleDevices(Account a) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (sees(a, d)) {
                out.add(d);
            }
        }
        return out;
    }

    /** Visible devices in the subtree of group g. */
    public List<Device> devicesUnder(Account a, int g) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (sees(a, d) && inSubtree(d.groupId, g)) {
                out.add(d);
            }
        }
        return out;
    }

    public boolean sees(Account a, Group g) {
        boolean under = false;
        for (int root : a.groups) {
            under |= inSubtree(g.id, root);
        }
        // A car or device login sees only the groups that hold its devices.
        return under && (a.devices == null || !devicesUnder(a, g.id).isEmpty());
    }

    public Device device(Account a, int id) {
        Device d = devices.get(id);
        return d != null && sees(a, d) ? d : null;
    }

    // ---- changes -------------------------------------------------------------------------------

    public int nextAlarmId() {
        int max = 0;
        for (Alarm a : alarms) {
            max = Math.max(max, a.id);
        }
        return max + 1;
    }

    /** Records a new pending alarm on a device now (for tests and demonstrations). */
    public synchronized Alarm addAlarm(int deviceId, String type) {
        Alarm a = new Alarm();
        a.id = nextAlarmId();
        a.deviceId = deviceId;
        a.type = type;
        a.status = 0;
        a.sTime = System.currentTimeMillis();
        alarms.add(a);
        Device d = devices.get(deviceId);
        if (d != null) {
            d.alarm = type;
        }
        return a;
    }

    public int nextCommandId() {
        int max = 0;
        for (Command c : commands) {
            max = Math.max(max, c.id);
        }
        return max + 1;
    }
}
