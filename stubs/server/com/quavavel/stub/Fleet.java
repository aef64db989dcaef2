// Stand-in for the ship data behind the app's servers: every seed ship sails its itinerary of seed
// ports round and round, so its position, track and voyages agree at any moment.
package com.quavavel.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Fleet {
    // Itineraries are phased from this instant (2024-01-01 UTC), so positions depend on time alone.
    static final long EPOCH = 1704067200L;

    final Map<String, JSONObject> ports = new LinkedHashMap<>();
    final List<Ship> ships = new ArrayList<>();
    final JSONObject flags;

    static class Ship {
        JSONObject seed;
        String shipid, mmsi, imo, terminalId;
        int source;
        double speed;
        JSONObject[] route;
        long[] sail, offset;
        long dwell, cycle, origin;
        int age; // seconds since the last report, fixed per ship
    }

    // A ship's state at a time: on leg g (a global leg number) sailing, or moored after it.
    static class Fix {
        long t;
        long g;
        boolean moored;
        double lat, lon, sog, cog, hdg;
    }

    Fleet(JSONObject seed) {
        for (Object o : seed.getJSONArray("ports")) {
            JSONObject p = (JSONObject) o;
            ports.put(p.getString("portId"), p);
        }
        flags = seed.getJSONObject("flags");
        for (Object o : seed.getJSONArray("ships")) {
            JSONObject j = (JSONObject) o;
            Ship s = new Ship();
            s.seed = j;
            s.shipid = j.getString("shipid");
            s.mmsi = j.getString("mmsi");
            s.imo = j.getString("imo");
            s.terminalId = j.getString("terminalId");
            s.source = j.getIntValue("source");
            s.speed = j.getDoubleValue("speed");
            JSONArray r = j.getJSONArray("route");
            int n = r.size();
            s.route = new JSONObject[n];
            for (int i = 0; i < n; i++) s.route[i] = ports.get(r.getString(i));
            s.dwell = (long) (j.getDoubleValue("dwell") * 3600);
            s.sail = new long[n];
            s.offset = new long[n];
            long c = 0;
            for (int i = 0; i < n; i++) {
                s.offset[i] = c;
                s.sail[i] = (long) (distance(s.route[i], s.route[(i + 1) % n]) / s.speed * 3600);
                c += s.sail[i] + s.dwell;
            }
            s.cycle = c;
            s.origin = EPOCH - (long) (j.getDoubleValue("phase") * 3600);
            // The report age is fixed per ship: 60 plus the MMSI's hash modulo 540. Every call
            // therefore sees the same lag for that ship, and the last report always sits that many
            // seconds before now.
            s.age = 60 + Math.abs(s.mmsi.hashCode()) % 540;
            ships.add(s);
        }
    }

    Ship find(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Ship s : ships) {
            if (key.equals(s.mmsi) || key.equals(s.shipid)) return s;
        }
        return null;
    }

    Ship byTerminal(String terminalId) {
        for (Ship s : ships) {
            if (s.terminalId != null && s.terminalId.equals(terminalId)) return s;
        }
        return null;
    }

    static double distance(JSONObject a, JSONObject b) {
        return distance(a.getDoubleValue("lat"), a.getDoubleValue("lon"), b.getDoubleValue("lat"), b.getDoubleValue("lon"));
    }

    // Nautical miles on a plane scaled at the mean latitude (the ships sail straight in lat/lon).
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * 60;
        double dx = (lon2 - lon1) * 60 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(dx, dy);
    }

    static double bearing(JSONObject a, JSONObject b) {
        double dy = b.getDoubleValue("lat") - a.getDoubleValue("lat");
        double dx = (b.getDoubleValue("lon") - a.getDoubleValue("lon"))
                * Math.cos(Math.toRadians((a.getDoubleValue("lat") + b.getDoubleValue("lat")) / 2));
        double d = Math.toDegrees(Math.atan2(dx, dy));
        return d <= 0 ? d + 360 : d;
    }

    JSONObject from(Ship s, long g) {
        return s.route[(int) Math.floorMod(g, (long) s.route.length)];
    }

    JSONObject to(Ship s, long g) {
        return s.route[(int) Math.floorMod(g + 1, (long) s.route.length)];
    }

    long legStart(Ship s, long g) {
        int n = s.route.length;
        return s.origin + Math.floorDiv(g, (long) n) * s.cycle + s.offset[(int) Math.floorMod(g, (long) n)];
    }

    long arrival(Ship s, long g) {
        return legStart(s, g) + s.sail[(int) Math.floorMod(g, (long) s.route.length)];
    }

    Fix at(Ship s, long t) {
        int n = s.route.length;
        long k = Math.floorDiv(t - s.origin, s.cycle);
        long tc = t - s.origin - k * s.cycle;
        int i = 0;
        while (i < n - 1 && tc >= s.offset[i + 1]) i++;
        tc -= s.offset[i];
        Fix f = new Fix();
        f.t = t;
        f.g = k * n + i;
        JSONObject a = s.route[i], b = s.route[(i + 1) % n];
        f.cog = bearing(a, b);
        if (tc < s.sail[i]) {
            double x = (double) tc / s.sail[i];
            f.lat = a.getDoubleValue("lat") + (b.getDoubleValue("lat") - a.getDoubleValue("lat")) * x;
            f.lon = a.getDoubleValue("lon") + (b.getDoubleValue("lon") - a.getDoubleValue("lon")) * x;
            // Speed is not constant under way. It swings by up to 4% around the seed speed, so a
            // 12-knot ship reads between 11.52 and 12.48. The heading sways by up to 2 degrees
            // about the course.
            f.sog = s.speed * (1 + 0.04 * Math.sin(t / 1700.0 + s.age));
            f.hdg = (f.cog + 2 * Math.sin(t / 900.0) + 360) % 360;
        } else {
            f.moored = true;
            f.lat = b.getDoubleValue("lat");
            f.lon = b.getDoubleValue("lon");
            f.hdg = f.cog;
        }
        return f;
    }

    // Time of the ship's last shore report, and of its last satellite report (0: none).
    long lastTime(Ship s, long now) {
        return s.source == 1 ? now - 3 * 3600 - s.age : now - s.age;
    }

    long satelliteTime(Ship s, long now) {
        return s.source == 1 ? now - s.age : 0;
    }

    // The latest report the user may see: satellite positions need the satellite authority.
    long reportTime(Ship s, long now, boolean satellite) {
        return satellite && s.source == 1 ? satelliteTime(s, now) : lastTime(s, now);
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    JSONObject shipM(Ship s, long now, boolean satellite) {
        JSONObject j = s.seed;
        long t = reportTime(s, now, satellite);
        Fix f = at(s, t);
        long next = f.moored ? f.g + 1 : f.g;
        JSONObject m = new JSONObject();
        m.put("shipid", s.shipid);
        m.put("mmsi", s.mmsi);
        m.put("imo", s.imo);
        m.put("callsign", j.getString("callsign"));
        m.put("shipEnName", j.getString("shipEnName"));
        m.put("shipCnName", j.getString("shipCnName"));
        m.put("lat", (int) Math.round(f.lat * 1e6));
        m.put("lng", (int) Math.round(f.lon * 1e6));
        m.put("hdg", round1(f.hdg));
        m.put("cog", round1(f.cog));
        m.put("sog", round1(f.sog));
        // Rate of turn is always 0 here, even though the heading from at() keeps swaying.
        m.put("rot", 0);
        m.put("navStatus", f.moored ? 5 : 0);
        m.put("shipType", j.getIntValue("shipType"));
        m.put("length", j.getIntValue("length"));
        m.put("beam", j.getIntValue("beam"));
        m.put("draught", j.getDoubleValue("draught"));
        m.put("dest", to(s, next).getString("nameEN"));
        m.put("eta", new SimpleDateFormat("MM-dd HH:mm").format(new Date(arrival(s, next) * 1000)));
        m.put("lastTime", lastTime(s, now));
        m.put("satelliteutc", satelliteTime(s, now));
        m.put("source", s.source == 1 && !satellite ? 0 : s.source);
        m.put("state", f.moored ? 2 : 0);
        return m;
    }

    /**
     * The track binary RequestData reads: int16 ret, uint32 count, 22-byte points, little-endian.
     * terminal: the D+ terminal id matched, so the ship's points come as D+ (type 11).
     */
    byte[] track(Ship s, long b, long e, long now, boolean satellite, boolean terminal) {
        long end = Math.min(e, reportTime(s, now, satellite));
        long step = Math.max(600, (end - b) / 3000 / 60 * 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        long shore = lastTime(s, now);
        for (long t = Math.floorDiv(b + step - 1, step) * step; t <= end; t += step) {
            Fix f = at(s, t);
            int type = s.terminalId != null ? (terminal ? 11 : 0) : (t > shore ? 1 : 0);
            le(out, t, 4);
            le(out, Math.round(f.lon * 1e6), 4);
            le(out, Math.round(f.lat * 1e6), 4);
            le(out, Math.round(f.sog * 514), 2);
            le(out, Math.round(f.cog * 100), 2);
            le(out, Math.round(f.hdg * 100), 2);
            le(out, 0, 3);
            out.write(type);
            count++;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        le(all, 0, 2);
        le(all, count, 4);
        all.write(out.toByteArray(), 0, out.size());
        return all.toByteArray();
    }

    static void le(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (v >> (8 * i)) & 0xff);
    }

    static String time(long t) {
        return t <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t * 1000));
    }

    // One call at port to(g) after sailing leg g; times still ahead of now stay "".
    JSONObject voyage(Ship s, long g, long now) {
        JSONObject a = from(s, g), b = to(s, g);
        long dep = legStart(s, g), arr = arrival(s, g), leave = legStart(s, g + 1);
        double nm = distance(a, b);
        JSONObject v = new JSONObject();
        v.put("Port", b.getString("name"));
        v.put("PortEn", b.getString("nameEN"));
        v.put("PortCountry", b.getString("country"));
        v.put("DepartPort", a.getString("name"));
        v.put("DepartPortEn", a.getString("nameEN"));
        v.put("DepartPortCountry", a.getString("country"));
        v.put("StartTime", time(dep));
        v.put("ATA", arr <= now ? time(arr) : "");
        v.put("ATB", arr + 3600 <= now ? time(arr + 3600) : "");
        v.put("ATD", leave <= now ? time(leave) : "");
        v.put("SailingHours", String.valueOf(round1((arr - dep) / 3600.0)));
        v.put("SailingSpeed", String.valueOf(round1(s.speed)));
        v.put("SailingDistance", String.valueOf(round1(nm)));
        return v;
    }

    // Port calls whose arrival falls in [b, e] (and is past), newest first.
    JSONArray history(Ship s, long b, long e, long now) {
        JSONArray list = new JSONArray();
        long end = Math.min(e, now);
        for (long g = at(s, end).g; list.size() < 200; g--) {
            long arr = arrival(s, g);
            if (arr < b) break;
            if (arr <= end) list.add(voyage(s, g, now));
        }
        return list;
    }

    // The voyage under way (or the port call in progress) at min(e, now).
    JSONArray current(Ship s, long e, long now) {
        JSONArray list = new JSONArray();
        list.add(voyage(s, at(s, Math.min(e, now)).g, now));
        return list;
    }

    JSONObject archive(Ship s, String name, String updated) {
        JSONObject j = s.seed;
        JSONObject a = new JSONObject();
        a.put("ShipName", name);
        a.put("FlagCountry", flags.getString(s.mmsi.substring(0, 3)));
        a.put("CallSign", j.getString("callsign"));
        a.put("GT", j.getString("gt"));
        a.put("NT", j.getString("nt"));
        a.put("DWT", j.getString("dwt"));
        a.put("MMSI", s.mmsi);
        a.put("IMO", s.imo);
        a.put("ShipType", j.getString("typeName"));
        a.put("BuildDate", j.getString("built"));
        a.put("MouldLength", j.getString("length"));
        a.put("MouldWidth", j.getString("beam"));
        a.put("Draught", j.getString("draught"));
        a.put("UpdateDate", updated);
        return a;
    }

    // Registry records under the ship's IMO: the current one, then one per former name.
    JSONArray archives(Ship s, long now) {
        JSONArray list = new JSONArray();
        if (s.imo.isEmpty()) return list;
        list.add(archive(s, s.seed.getString("shipEnName"), time(now - 86400 * 30).substring(0, 10)));
        if (s.seed.containsKey("formerName")) {
            list.add(archive(s, s.seed.getString("formerName"), s.seed.getString("renamed")));
        }
        return list;
    }

    // Weather at a point and hour: smooth functions of place and time, never "unknown".
    static JSONObject weather(double x, double y, long hour) {
        double w = 4 + 6 * Math.abs(Math.sin(x * 0.3 + y * 0.2 + hour / 12.0));
        double wave = w * 0.18;
        JSONObject d = new JSONObject();
        d.put("windspeed", round1(w));
        d.put("winddir", (double) Math.floorMod((long) (x * 7 + y * 13 + hour * 5), 360));
        d.put("waveheight", round1(wave));
        d.put("swellheight", (int) Math.round(wave * 0.8));
        d.put("swelldir", Math.floorMod((long) (x * 11 + y * 3 + hour * 2), 360));
        d.put("swellperiod", 5 + (int) Math.round(wave * 2));
        d.put("temperature", round1(30 - Math.abs(y) * 0.45 + 2 * Math.sin(hour * Math.PI / 12)));
        d.put("humidity", 60 + Math.floorMod((int) (x + y * 3 + hour), 35));
        d.put("pressure", round1(1013 - w * 0.8));
        return d;
    }
}
