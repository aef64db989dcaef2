// Stand-in for the state and the routes of the app's servers (accounts, sessions, follows, D+,
// pictures, ads, ...), all hosts sharing one store, seeded from stubs/server/seed.json.
package com.quavavel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

class Store {
    static final int FOLLOW_LIMIT = 20;
    static final String PICTURES = "http://open3.pictures.example";
    static final String VESSELMAP = "http://open3.vesselmap.example";
    static final String MARINE = "http://open.marine-data.example";

    final JSONObject seed;
    final Fleet fleet;
    final List<JSONObject> accounts = new ArrayList<>();
    final List<JSONObject> groups = new ArrayList<>();
    final List<JSONObject> follows = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> pictures = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>(); // "purpose:mobile" -> {code, expiry ms}
    final Map<String, String> lastSms = new HashMap<>();
    final List<Map<String, String>> adLogs = new ArrayList<>();
    final List<Map<String, String>> locations = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    final Random random = new Random();
    int nextId = 1000;

    static class Session {
        String sid, uid, did;
        boolean alive = true, superseded;
    }

    Store(String seedText) {
        seed = JSON.parseObject(seedText);
        fleet = new Fleet(seed);
        for (String k : new String[]{"accounts", "groups", "follows"}) {
            for (Object o : seed.getJSONArray(k)) {
                (k.equals("accounts") ? accounts : k.equals("groups") ? groups : follows).add(((JSONObject) o).clone());
            }
        }
        long now = now();
        for (Object o : seed.getJSONArray("dplusMessages")) {
            JSONObject m = ((JSONObject) o).clone();
            m.put("t", now - m.getLongValue("minutesAgo") * 60);
            messages.add(m);
        }
        messages.sort((a, b) -> Long.compare(a.getLongValue("t"), b.getLongValue("t")));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String id() {
        return String.valueOf(++nextId);
    }

    // ---- replies

    static JSONObject envelope(int status, String msg) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("msg", msg);
        return o;
    }

    static StubServer.Reply status(int status, String msg) {
        return StubServer.Reply.json(envelope(status, msg));
    }

    static StubServer.Reply ok(Object data) {
        JSONObject o = envelope(0, "ok");
        o.put("data", data);
        return StubServer.Reply.json(o);
    }

    static StubServer.Reply base64(byte[] bytes) {
        JSONObject d = new JSONObject();
        d.put("base64", Base64.getEncoder().encodeToString(bytes));
        return ok(d);
    }

    static StubServer.Reply id(String id) {
        JSONObject d = new JSONObject();
        d.put("id", id);
        return ok(d);
    }

    static String p(Map<String, String> q, String k) {
        String v = q.get(k);
        return v == null || v.equals("null") ? "" : v;
    }

    static long num(Map<String, String> q, String k, long def) {
        try {
            return Long.parseLong(p(q, k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double dbl(Map<String, String> q, String k) {
        try {
            return Double.parseDouble(p(q, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- accounts, sessions, codes

    JSONObject account(String user) {
        for (JSONObject a : accounts) {
            if (!user.isEmpty() && (user.equals(a.getString("mobile")) || user.equals(a.getString("username")))) return a;
        }
        return null;
    }

    JSONObject accountById(String uid) {
        for (JSONObject a : accounts) {
            if (a.getString("uid").equals(uid)) return a;
        }
        return null;
    }

    Session session(Map<String, String> q) {
        Session s = sessions.get(p(q, "sid"));
        return s != null && s.alive ? s : null;
    }

    StubServer.Reply lost(Map<String, String> q) {
        Session s = sessions.get(p(q, "sid"));
        return status(100, s != null && s.superseded ? "您的账号已在其他设备登录，请重新登录" : "登录已失效，请重新登录");
    }

    JSONObject auth(Session s) {
        return s == null ? null : accountById(s.uid);
    }

    boolean satellite(Session s) {
        JSONObject a = auth(s);
        return a != null && a.getIntValue("satellite") >= 1;
    }

    /**
     * No text message goes out: the code is only kept in codes and in lastSms, although each route
     * that calls this tells the app "验证码已发送". Each new code for the same purpose and mobile
     * replaces the last one, and it expires 600000 ms (ten minutes) after it is made.
     */
    String sendCode(String purpose, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + mobile, new String[]{code, String.valueOf(System.currentTimeMillis() + 600000)});
        lastSms.put(mobile, code);
        return code;
    }

    // A right, unexpired code is used up.
    boolean useCode(String purpose, String mobile, String code) {
        String[] c = codes.get(purpose + ":" + mobile);
        if (c == null || !c[0].equals(code.trim()) || Long.parseLong(c[1]) < System.currentTimeMillis()) return false;
        codes.remove(purpose + ":" + mobile);
        return true;
    }

    // DesUtils.Json2Sign over {"mobile","timestamp"} with the trace key, compared as hex.
    static boolean signed(Map<String, String> q) {
        try {
            JSONObject body = new JSONObject();
            body.put("mobile", p(q, "mobile"));
            body.put("timestamp", p(q, "timestamp"));
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec("qvl2trace".getBytes(StandardCharsets.UTF_8))));
            StringBuilder hex = new StringBuilder();
            for (byte b : c.doFinal(body.toJSONString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(p(q, "sign"));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- groups and follows

    List<JSONObject> groupsOf(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : groups) {
            if (g.getString("uid").equals(uid)) {
                if (g.getString("GroupName").isEmpty()) list.add(0, g);
                else list.add(g);
            }
        }
        return list;
    }

    JSONObject group(String uid, String id) {
        for (JSONObject g : groupsOf(uid)) {
            if (g.getString("GroupID").equals(id)) return g;
        }
        return null;
    }

    JSONObject groupOrDefault(String uid, String id) {
        JSONObject g = group(uid, id);
        return g != null ? g : groupsOf(uid).get(0);
    }

    List<JSONObject> followsOf(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : follows) {
            if (f.getString("uid").equals(uid)) list.add(f);
        }
        return list;
    }

    JSONObject follow(String uid, String id) {
        for (JSONObject f : followsOf(uid)) {
            if (f.getString("UserShipID").equals(id)) return f;
        }
        return null;
    }

    JSONObject newGroup(String uid, String name, String color) {
        JSONObject g = new JSONObject();
        g.put("uid", uid);
        g.put("GroupID", id());
        g.put("GroupName", name);
        g.put("Color", color.isEmpty() ? "#2b95f8" : color);
        groups.add(g);
        return g;
    }

    boolean nameTaken(String uid, String name, JSONObject except) {
        if (name.equals("未分组")) return true;
        for (JSONObject g : groupsOf(uid)) {
            if (g != except && g.getString("GroupName").equals(name)) return true;
        }
        return false;
    }

    // ---- D+

    Fleet.Ship dplusShip(Session s, String shipid) {
        Fleet.Ship ship = fleet.find(shipid);
        JSONObject a = auth(s);
        if (ship == null || ship.terminalId == null || a.getIntValue("dplusV3") != 1
                || !s.uid.equals(ship.seed.getString("owner"))) return null;
        return ship;
    }

    void addMessage(Fleet.Ship ship, int type, String msg, boolean read) {
        JSONObject m = new JSONObject();
        m.put("shipid", ship.shipid);
        m.put("t", now());
        m.put("Type", type);
        m.put("Msg", msg);
        m.put("read", read);
        messages.add(m);
    }

    static boolean outgoing(JSONObject m) {
        int t = m.getIntValue("Type");
        return t == 2 || t == 4;
    }

    static String dm(double v, char pos, char neg) {
        double a = Math.abs(v);
        int d = (int) a;
        return String.format("%d°%05.2f'%c", d, (a - d) * 60, v >= 0 ? pos : neg);
    }

    // ---- the routes

    synchronized StubServer.Reply handle(String host, String path, Map<String, String> q) {
        requests.add(host + path);
        // Any .jpg, .jpeg or .png path on any host is answered here, before the session is looked
        // up and before any route is matched. The bytes are an upload stored under that path, or
        // else a drawn placeholder.
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")) return image(path);
        long now = now();
        Session s = session(q);
        switch (host + path) {
            // chartsite: login and authorities
            case "open3.chartsite.example/auth/login": {
                JSONObject a = account(p(q, "user"));
                if (a == null || !a.getString("password").equals(p(q, "pwd"))) return status(1, "账号或密码错误");
                String uid = a.getString("uid"), did = p(q, "did");
                for (Session old : sessions.values()) {
                    if (old.alive && old.uid.equals(uid) && !old.did.equals(did)) {
                        old.alive = false;
                        old.superseded = true;
                    }
                }
                Session n = new Session();
                n.sid = UUID.randomUUID().toString().replace("-", "");
                n.uid = uid;
                n.did = did;
                sessions.put(n.sid, n);
                JSONObject o = envelope(0, "登录成功");
                o.put("sid", n.sid);
                o.put("uid", uid);
                o.put("username", a.getString("username"));
                return StubServer.Reply.json(o);
            }
            case "open3.chartsite.example/auth/getauthspecify": {
                if (s == null) return lost(q);
                JSONObject a = auth(s), d = new JSONObject();
                for (String k : new String[]{"trackdays", "satellite", "dplusV3", "chart"}) d.put(k, a.getIntValue(k));
                return ok(d);
            }
            case "open3.chartsite.example/auth/checksession":
                return s == null ? lost(q) : status(0, "ok");
            case "m1.chartsite.example/tile.c":
            case "chartapp.chartsite.example/map/mtile":
            case "r2.chartsite.example/r2/sp.dll":
                // All three tile routes give the same striped 256 by 256 PNG for every request.
                // Only x and y are read, and only their sum, which shifts the stripes. The zoom
                // and every other argument are ignored.
                return StubServer.Reply.image(png(256, 256, 0x9cc3e6, 0xb4d4ee, (int) num(q, "x", 0) + (int) num(q, "y", 0)));

            // vesselmap: ships, tracks, voyages
            case "open3.vesselmap.example/ship/getships": {
                if (s == null) return lost(q);
                JSONArray list = new JSONArray();
                for (JSONObject f : followsOf(s.uid)) {
                    Fleet.Ship ship = fleet.find(f.getString("MMSI"));
                    if (ship != null) list.add(fleet.shipM(ship, now, satellite(s)));
                }
                return shipList(list);
            }
            case "open3.vesselmap.example/ship/getship": {
                Fleet.Ship ship = fleet.find(p(q, "shipid"));
                if (ship == null) ship = fleet.byTerminal(p(q, "terminalid"));
                if (ship == null) return status(1, "未找到该船舶");
                JSONArray list = new JSONArray();
                list.add(fleet.shipM(ship, now, satellite(s)));
                return shipList(list);
            }
            case "open3.vesselmap.example/ship/gettrack": {
                if (s == null) return base64(new byte[]{100, 0, 0, 0, 0, 0});
                Fleet.Ship ship = fleet.find(p(q, "mmsi"));
                if (ship == null) ship = fleet.byTerminal(p(q, "terminalid"));
                if (ship == null) return status(1, "未找到该船舶");
                JSONObject a = auth(s);
                long b = Math.max(num(q, "btime", now - 86400), now - a.getLongValue("trackdays") * 86400);
                boolean terminal = ship.terminalId != null && ship.terminalId.equals(p(q, "terminalid"))
                        && a.getIntValue("dplusV3") == 1;
                return base64(fleet.track(ship, b, num(q, "etime", now), now, satellite(s), terminal));
            }
            case "open3.vesselmap.example/ship/historyvoyage":
            case "open3.vesselmap.example/ship/currvoyage": {
                if (s == null) return lost(q);
                Fleet.Ship ship = fleet.find(p(q, "mmsi"));
                if (ship == null) return status(1, "未找到该船舶");
                long e = num(q, "etime", now);
                JSONArray list = path.endsWith("historyvoyage")
                        ? fleet.history(ship, num(q, "btime", now - 30 * 86400), e, now) : fleet.current(ship, e, now);
                // No voyages: no data, which RequestData reads as none (an empty array would open an empty screen).
                return list.isEmpty() ? status(0, "暂无航次信息") : ok(list);
            }
            case "open3.vesselmap.example/ship/getihsdata": {
                Fleet.Ship ship = fleet.find(p(q, "mmsi"));
                for (Fleet.Ship x : fleet.ships) {
                    if (ship != null) break;
                    if ((!p(q, "imo").isEmpty() && p(q, "imo").equals(x.imo))
                            || (!p(q, "callsign").isEmpty() && p(q, "callsign").equalsIgnoreCase(x.seed.getString("callsign")))
                            || (!p(q, "shipname").isEmpty() && p(q, "shipname").equalsIgnoreCase(x.seed.getString("shipEnName")))) ship = x;
                }
                return ok(ship == null ? new JSONArray() : fleet.archives(ship, now));
            }

            // vesselmap: weather and typhoons
            case "open3.vesselmap.example/qixiang/point": {
                long hour = now / 3600;
                try {
                    hour = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(p(q, "forecasttime")).getTime() / 3600000;
                } catch (Exception ignored) {
                }
                JSONArray list = new JSONArray();
                list.add(Fleet.weather(dbl(q, "x"), dbl(q, "y"), hour));
                return ok(list);
            }
            case "open3.vesselmap.example/qixiang/typhoonlist": {
                JSONArray list = new JSONArray();
                for (Object o : seed.getJSONArray("typhoons")) {
                    JSONObject t = (JSONObject) o, d = new JSONObject();
                    for (String k : new String[]{"id", "name", "enname"}) d.put(k, t.getString(k));
                    list.add(d);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/qixiang/typhoondetail": {
                for (Object o : seed.getJSONArray("typhoons")) {
                    JSONObject t = (JSONObject) o;
                    if (!t.getString("id").equals(p(q, "id"))) continue;
                    // six-hourly fixes, the last one at the latest six-hour mark
                    JSONArray track = t.getJSONArray("track"), list = new JSONArray();
                    long last = Math.floorDiv(now, 6 * 3600L) * 6 * 3600;
                    for (int i = 0; i < track.size(); i++) {
                        JSONArray f = track.getJSONArray(i);
                        JSONObject d = new JSONObject();
                        d.put("id", t.getString("id"));
                        d.put("name", t.getString("name"));
                        d.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm")
                                .format(new Date((last - (track.size() - 1 - i) * 6 * 3600L) * 1000)));
                        d.put("lat", f.getDoubleValue(0));
                        d.put("lng", f.getDoubleValue(1));
                        d.put("speed", f.getDoubleValue(2));
                        d.put("pressure", f.getIntValue(3));
                        d.put("power", f.getIntValue(4));
                        list.add(d);
                    }
                    return ok(list);
                }
                return status(1, "未找到该台风");
            }

            // vesselmap: the user's things
            case "open3.vesselmap.example/auth/location": {
                Map<String, String> l = new HashMap<>(q);
                l.put("time", String.valueOf(now));
                locations.add(l);
                return status(0, "ok");
            }
            case "open3.vesselmap.example/auth/logout": {
                Session old = sessions.get(p(q, "sid"));
                if (old != null) old.alive = false;
                return status(0, "已退出登录");
            }
            case "open3.vesselmap.example/marker/getusermarkerlist":
            case "open3.vesselmap.example/marker/getuserarealist":
            case "open3.vesselmap.example/marker/getuserlinelist": {
                if (s == null) return lost(q);
                String kind = path.endsWith("markerlist") ? "marks" : path.endsWith("arealist") ? "areas" : "lines";
                JSONArray list = new JSONArray();
                for (Object o : seed.getJSONArray(kind)) {
                    JSONObject m = ((JSONObject) o).clone();
                    if (m.remove("uid").equals(s.uid)) list.add(m);
                }
                return ok(list);
            }

            // vesselmap: ads
            case "open3.vesselmap.example/advert/getconfig": {
                JSONObject a = seed.getJSONObject("loanAd"), d = new JSONObject();
                d.put("isShow", a.getIntValue("isShow"));
                d.put("url", a.getString("url"));
                return ok(d);
            }
            case "open3.vesselmap.example/advert/getsplash": {
                JSONArray list = new JSONArray();
                for (Object o : seed.getJSONArray("splash")) {
                    JSONObject a = (JSONObject) o, d = new JSONObject();
                    d.put("id", a.getString("id"));
                    d.put("imgurl", VESSELMAP + "/Advert/img/" + a.getString("id") + ".jpg");
                    d.put("h5url", a.getString("h5url"));
                    d.put("btime", Fleet.time(now - 86400));
                    d.put("etime", Fleet.time(now + 30 * 86400));
                    d.put("bhour", 0);
                    d.put("ehour", 24);
                    d.put("countDown", 3);
                    d.put("userCancel", 1);
                    list.add(d);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/advert/log":
                adLogs.add(new HashMap<>(q));
                return status(0, "ok");

            // vesselmap: groups and follows
            case "open3.vesselmap.example/follow/getgroups": {
                if (s == null) return lost(q);
                JSONArray list = new JSONArray();
                for (JSONObject g : groupsOf(s.uid)) {
                    JSONObject d = new JSONObject();
                    for (String k : new String[]{"GroupID", "GroupName", "Color"}) d.put(k, g.getString(k));
                    JSONArray ships = new JSONArray();
                    for (JSONObject f : followsOf(s.uid)) {
                        if (!f.getString("groupid").equals(g.getString("GroupID"))) continue;
                        JSONObject u = new JSONObject();
                        for (String k : new String[]{"UserShipID", "MMSI", "CustomName", "Remark"}) u.put(k, f.getString(k));
                        ships.add(u);
                    }
                    d.put("UserShips", ships);
                    list.add(d);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/follow/addgroup": {
                if (s == null) return lost(q);
                String name = p(q, "name").trim();
                if (name.isEmpty()) return status(1, "分组名不能为空");
                if (nameTaken(s.uid, name, null)) return status(1, "分组名已存在");
                return id(newGroup(s.uid, name, p(q, "color")).getString("GroupID"));
            }
            case "open3.vesselmap.example/follow/editgroup": {
                if (s == null) return lost(q);
                JSONObject g = group(s.uid, p(q, "id"));
                if (g == null) return status(1, "分组不存在");
                String name = p(q, "name").trim();
                if (!g.getString("GroupName").isEmpty() && !name.isEmpty()) {
                    if (nameTaken(s.uid, name, g)) return status(1, "分组名已存在");
                    g.put("GroupName", name);
                }
                if (!p(q, "color").isEmpty()) g.put("Color", p(q, "color"));
                return status(0, "修改成功");
            }
            case "open3.vesselmap.example/follow/deletegroup": {
                if (s == null) return lost(q);
                JSONObject g = group(s.uid, p(q, "id"));
                if (g == null) return status(1, "分组不存在");
                if (g.getString("GroupName").isEmpty()) return status(1, "默认分组不能删除");
                String def = groupsOf(s.uid).get(0).getString("GroupID");
                for (JSONObject f : followsOf(s.uid)) {
                    if (f.getString("groupid").equals(g.getString("GroupID"))) f.put("groupid", def);
                }
                groups.remove(g);
                return status(0, "删除成功");
            }
            case "open3.vesselmap.example/follow/addship": {
                if (s == null) return lost(q);
                Fleet.Ship ship = fleet.find(p(q, "mmsi"));
                if (ship == null) return status(1, "未找到该船舶");
                List<JSONObject> mine = followsOf(s.uid);
                for (JSONObject f : mine) {
                    if (f.getString("MMSI").equals(ship.mmsi)) return id(f.getString("UserShipID"));
                }
                if (mine.size() >= FOLLOW_LIMIT) return status(11, "关注船舶数量已达上限（" + FOLLOW_LIMIT + "艘）");
                JSONObject f = new JSONObject();
                f.put("uid", s.uid);
                f.put("UserShipID", id());
                f.put("groupid", groupOrDefault(s.uid, p(q, "groupid")).getString("GroupID"));
                f.put("MMSI", ship.mmsi);
                f.put("CustomName", p(q, "myshipname").isEmpty() ? ship.seed.getString("shipEnName") : p(q, "myshipname"));
                f.put("Remark", p(q, "remark"));
                follows.add(f);
                return id(f.getString("UserShipID"));
            }
            case "open3.vesselmap.example/follow/deleteship": {
                if (s == null) return lost(q);
                JSONObject f = follow(s.uid, p(q, "id"));
                if (f == null) return status(1, "关注记录不存在");
                follows.remove(f);
                return status(0, "取消关注成功");
            }
            case "open3.vesselmap.example/follow/editship": {
                if (s == null) return lost(q);
                JSONObject f = follow(s.uid, p(q, "id"));
                if (f == null) return status(1, "关注记录不存在");
                f.put("groupid", groupOrDefault(s.uid, p(q, "groupid")).getString("GroupID"));
                f.put("CustomName", p(q, "myshipname"));
                f.put("Remark", p(q, "remark"));
                return status(0, "修改成功");
            }

            // vesselmap: D+ terminals and messages
            case "open3.vesselmap.example/dplus/getships": {
                if (s == null) return lost(q);
                JSONArray list = new JSONArray();
                for (Fleet.Ship ship : fleet.ships) {
                    if (dplusShip(s, ship.shipid) == null) continue;
                    JSONObject d = new JSONObject();
                    d.put("shipId", ship.shipid);
                    String cn = ship.seed.getString("shipCnName");
                    d.put("shipName", cn.isEmpty() ? ship.seed.getString("shipEnName") : cn);
                    d.put("mmsi", ship.mmsi);
                    d.put("terminalId", ship.terminalId);
                    list.add(d);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/dplus/getnewmsgships": {
                if (s == null) return lost(q);
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    String id = m.getString("shipid");
                    if (!m.getBooleanValue("read") && !outgoing(m) && !list.contains(id) && dplusShip(s, id) != null) list.add(id);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/dplus/getrecentmsg": {
                if (s == null) return lost(q);
                Fleet.Ship ship = dplusShip(s, p(q, "shipid"));
                if (ship == null) return status(1, "无权查看该船");
                JSONArray list = new JSONArray();
                for (int i = messages.size() - 1; i >= 0 && list.size() < 50; i--) {
                    JSONObject m = messages.get(i);
                    if (!m.getString("shipid").equals(ship.shipid)) continue;
                    m.put("read", true);
                    JSONObject d = new JSONObject();
                    d.put("Time", Fleet.time(m.getLongValue("t")));
                    d.put("Type", m.getIntValue("Type"));
                    d.put("Msg", m.getString("Msg"));
                    list.add(d);
                }
                return ok(list);
            }
            case "open3.vesselmap.example/dplus/sendmsg": {
                if (s == null) return lost(q);
                Fleet.Ship ship = dplusShip(s, p(q, "shipid"));
                if (ship == null) return status(1, "无权操作该船");
                if (p(q, "msg").trim().isEmpty()) return status(1, "消息内容不能为空");
                addMessage(ship, 2, p(q, "msg"), true);
                return status(0, "发送成功");
            }
            case "open3.vesselmap.example/dplus/callpos": {
                if (s == null) return lost(q);
                Fleet.Ship ship = dplusShip(s, p(q, "shipid"));
                if (ship == null) return status(1, "无权操作该船");
                Fleet.Fix f = fleet.at(ship, now);
                addMessage(ship, 4, "呼叫船位", true);
                addMessage(ship, 3, String.format("船位：%s %s，航速%.1f节，航向%.0f°",
                        dm(f.lat, 'N', 'S'), dm(f.lon, 'E', 'W'), f.sog, f.cog), false);
                return status(0, "呼叫成功");
            }

            // vessel-search
            case "open3.vessel-search.example/search/auto":
            case "open3.vessel-search.example/search/search":
                return search(p(q, "kw").trim().replace(" ", "").toLowerCase(), path.endsWith("auto") ? 10 : 50);

            // pictures
            case "open3.pictures.example/picture/ship": {
                String mmsi = p(q, "mmsi"), imo = p(q, "imo"), name = p(q, "shipname");
                boolean own = mmsi.isEmpty() && imo.isEmpty() && name.isEmpty();
                if (own && s == null) return lost(q);
                JSONArray list = new JSONArray();
                Fleet.Ship ship = fleet.find(mmsi);
                if (!own && ship != null) {
                    int n = seed.getJSONObject("pictures").getIntValue(ship.mmsi);
                    for (int i = 1; i <= n; i++) list.add(pic(PICTURES + "/picture/ship/" + ship.mmsi + "_" + i + ".jpg"));
                }
                for (JSONObject u : pictures) {
                    if (own ? u.getString("uid").equals(s.uid)
                            : (!mmsi.isEmpty() && mmsi.equals(u.getString("mmsi"))) || (!imo.isEmpty() && imo.equals(u.getString("imo")))
                            || (!name.isEmpty() && name.equalsIgnoreCase(u.getString("shipname")))) list.add(pic(u.getString("url")));
                }
                return ok(list);
            }
            case "open3.pictures.example/picture/upload": {
                if (s == null) return lost(q);
                byte[] img;
                try {
                    img = Base64.getMimeDecoder().decode(p(q, "image").replace(' ', '+'));
                } catch (IllegalArgumentException e) {
                    img = new byte[0];
                }
                if (img.length == 0) return status(1, "图片格式错误");
                String key = "/picture/up/" + id() + ".jpg";
                uploads.put(key, img);
                JSONObject u = new JSONObject();
                for (String k : new String[]{"mmsi", "imo", "shipname", "title", "time", "type", "remark", "width", "height"}) u.put(k, p(q, k));
                u.put("uid", s.uid);
                u.put("url", PICTURES + key);
                pictures.add(u);
                JSONObject d = new JSONObject();
                d.put("url", PICTURES + key);
                JSONObject o = envelope(0, "上传成功");
                o.put("data", d);
                return StubServer.Reply.json(o);
            }

            // account hosts: register, reset password, change phone
            case "open3.portal.example/regist/sendregcode": {
                if (!signed(q)) return status(3, "签名错误");
                String mobile = p(q, "mobile").trim();
                if (mobile.isEmpty()) return status(1, "请输入手机号");
                if (account(mobile) != null) return status(1, "该手机号已注册");
                sendCode("reg", mobile);
                return status(0, "验证码已发送");
            }
            case "open3.portal.example/regist/regmobile": {
                String mobile = p(q, "mobile").trim();
                if (account(mobile) != null) return status(1, "该手机号已注册");
                if (p(q, "password").isEmpty()) return status(1, "请输入密码");
                if (!useCode("reg", mobile, p(q, "code"))) return status(2, "验证码错误或失效");
                JSONObject a = new JSONObject();
                a.put("uid", id());
                a.put("mobile", mobile);
                a.put("username", p(q, "username").isEmpty() ? mobile : p(q, "username"));
                a.put("password", p(q, "password"));
                a.put("biztype", p(q, "biztype"));
                a.put("trackdays", 30);
                a.put("satellite", 0);
                a.put("dplusV3", 0);
                a.put("chart", 0);
                accounts.add(a);
                newGroup(a.getString("uid"), "", "");
                return status(0, "注册成功");
            }
            case "open3.fleetmap.example/regist/sendpwdcode": {
                if (!signed(q)) return status(3, "签名错误");
                String mobile = p(q, "mobile").trim();
                if (account(mobile) == null) return status(1, "该手机号未注册");
                sendCode("pwd", mobile);
                return status(0, "验证码已发送");
            }
            case "open3.fleetmap.example/regist/resetpwd": {
                String mobile = p(q, "mobile").trim();
                JSONObject a = account(mobile);
                if (a == null) return status(1, "该手机号未注册");
                if (p(q, "password").isEmpty()) return status(1, "请输入新密码");
                if (!useCode("pwd", mobile, p(q, "code"))) return status(2, "验证码错误或失效");
                a.put("password", p(q, "password"));
                return status(0, "密码已重置");
            }
            case "open3.vessel-portal.example/regist/sendmodifymobilecode": {
                if (!signed(q)) return status(3, "签名错误");
                String mobile = p(q, "mobile").trim();
                if (mobile.isEmpty()) return status(1, "请输入手机号");
                if (account(mobile) != null) return status(1, "该手机号已被使用");
                sendCode("modify", mobile);
                return status(0, "验证码已发送");
            }
            case "open3.vessel-portal.example/regist/modifymobile": {
                if (s == null) return lost(q);
                String mobile = p(q, "mobile").trim();
                if (account(mobile) != null) return status(1, "该手机号已被使用");
                if (!useCode("modify", mobile, p(q, "code"))) return status(2, "验证码错误或失效");
                JSONObject a = auth(s);
                if (a.getString("username").equals(a.getString("mobile"))) a.put("username", mobile);
                a.put("mobile", mobile);
                return status(0, "修改手机号成功");
            }

            // marine-data: port service providers
            case "open.marine-data.example/auth/getconfig": {
                JSONObject d = new JSONObject();
                // The provider feature is always reported as on (1), with no session or account
                // check.
                d.put("fuwushang", 1);
                return ok(d);
            }
            case "open.marine-data.example/fuwushang/getportslite":
                return ok(seed.getJSONArray("providerPorts"));
            case "open.marine-data.example/fuwushang/getcompanyslite":
                return ok(seed.getJSONArray("providers"));
            case "open.marine-data.example/fuwushang/company":
                for (Object o : seed.getJSONArray("providers")) {
                    JSONObject c = (JSONObject) o;
                    if (!c.getString("ID").equals(p(q, "id"))) continue;
                    String tel = c.getString("TelePhone");
                    return page(c.getString("SimpleName"), "<p>" + c.getString("SimpleService") + "</p><p>联系人："
                            + c.getString("Contact") + "</p><p><a href=\"javascript:native.call('" + tel + "')\">" + tel
                            + "</a></p><p><a href=\"javascript:native.back()\">返回</a></p>");
                }
                break;

            // updates
            case "open3.updates.example/version/getversion":
                return ok(seed.getJSONObject("version"));

            // feedback: SuggestActivity's page (over https) and its form
            case "open3.feedback.example/h5/suggest":
                return page("意见反馈", "<form method=\"post\" action=\"/H5/suggest/submit\">"
                        + "<input type=\"hidden\" name=\"from\" value=\"" + esc(p(q, "from")) + "\">"
                        + "<p><textarea name=\"content\" rows=\"6\" placeholder=\"请输入您的意见或建议\"></textarea></p>"
                        + "<p><input type=\"submit\" value=\"提交\"></p></form>");
            case "open3.feedback.example/h5/suggest/submit": {
                if (p(q, "content").trim().isEmpty()) return page("意见反馈", "<p>请输入您的意见或建议</p>");
                Map<String, String> f = new HashMap<>(q);
                f.put("time", String.valueOf(now));
                feedback.add(f);
                return page("意见反馈", "<p>提交成功，感谢您的反馈</p>");
            }
        }
        if (host.equals("open3.vesselmap.example") && path.startsWith("/advert/page/")) {
            return page("船信通", "<p>" + path.substring("/advert/page/".length()) + "</p>");
        }
        return StubServer.Reply.notFound();
    }

    StubServer.Reply shipList(JSONArray ships) {
        JSONObject o = new JSONObject();
        o.put("data", ships);
        return base64(o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject pic(String url) {
        JSONObject o = new JSONObject();
        o.put("url", url);
        return o;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static StubServer.Reply page(String title, String body) {
        return StubServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    // Ships by MMSI/IMO prefix, call sign or name; ports by name, English name or code.
    StubServer.Reply search(String kw, int max) {
        JSONArray ships = new JSONArray(), ports = new JSONArray();
        if (!kw.isEmpty()) {
            for (Fleet.Ship x : fleet.ships) {
                String type = x.mmsi.startsWith(kw) ? "mmsi" : !x.imo.isEmpty() && x.imo.startsWith(kw) ? "imo"
                        : x.seed.getString("callsign").equalsIgnoreCase(kw) ? "callsign"
                        : x.seed.getString("shipEnName").replace(" ", "").toLowerCase().contains(kw)
                        || x.seed.getString("shipCnName").contains(kw) ? "shipname" : null;
                if (type == null || ships.size() >= max) continue;
                String cn = x.seed.getString("shipCnName");
                JSONObject d = new JSONObject();
                d.put("mmsi", x.mmsi);
                d.put("name", cn.isEmpty() ? x.seed.getString("shipEnName") : x.seed.getString("shipEnName") + " " + cn);
                d.put("type", type);
                d.put("imo", x.imo.isEmpty() ? 0 : Long.parseLong(x.imo));
                d.put("shiptype", x.seed.getIntValue("shipType"));
                ships.add(d);
            }
            for (JSONObject x : fleet.ports.values()) {
                if (ports.size() >= max / 2) break;
                if (!x.getString("name").contains(kw) && !x.getString("nameEN").replace(" ", "").toLowerCase().contains(kw)
                        && !x.getString("code").toLowerCase().startsWith(kw)) continue;
                JSONObject d = new JSONObject();
                d.put("portid", x.getString("portId"));
                d.put("name", x.getString("name"));
                d.put("code", x.getString("code"));
                d.put("lat", x.getDoubleValue("lat"));
                d.put("lon", x.getDoubleValue("lon"));
                ports.add(d);
            }
        }
        JSONObject d = new JSONObject();
        d.put("ship", ships);
        d.put("port", ports);
        return ok(d);
    }

    // Uploaded photos (and their s/m sizes) as stored; anything else is drawn.
    StubServer.Reply image(String path) {
        byte[] b = uploads.get(path);
        if (b == null) b = uploads.get(path.replaceAll("[sm](\\.[a-z]+)$", "$1"));
        if (b != null) return StubServer.Reply.image(b);
        int h = path.hashCode();
        // The placeholder's two colours come from the path's hash, so the same path always gives
        // the same picture, whatever the ship or the host.
        return StubServer.Reply.image(png(160, 100, 0x2060a0 ^ (h & 0x3f3f3f), 0xe0e8f0 ^ (h >> 8 & 0x1f1f1f), 0));
    }

    // A small striped PNG: 8-bit RGB, one deflated IDAT.
    static byte[] png(int w, int h, int c1, int c2, int shift) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = ((x + y + shift * 16) / 16) % 2 == 0 ? c1 : c2;
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be(ihdr, w);
        be(ihdr, h);
        ihdr.write(8);
        ihdr.write(2);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void be(ByteArrayOutputStream out, int v) {
        for (int i = 3; i >= 0; i--) out.write(v >> (8 * i) & 0xff);
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        be(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be(out, (int) crc.getValue());
    }
}
