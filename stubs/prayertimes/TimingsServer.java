/*
 * Stand-in for the outside prayer-times web service that PrayerTimes fetches from, for this
 * machine only: a small HTTP server on loopback, JDK alone. It serves
 *   GET /v1/timings/<dd-MM-yyyy>?latitude=<deg>&longitude=<deg>&method=5&timezonestring=<zone>
 * and computes the five times for that date and place from the sun's position (method 5: Fajr at
 * the sun 19.5° below the horizon, Isha at 17.5°, Asr at shadow factor 1, Dhuhr at solar noon,
 * Maghrib at sunset), answering {"code":200,"status":"OK","data":{"timings":{...}}} with each
 * time as "HH:mm" in the given zone. A malformed request gets HTTP 400.
 * Run it alone with: java stubs/prayertimes/TimingsServer.java [port]
 */
package prayertimes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public final class TimingsServer {

    private TimingsServer() {}

    public static void main(String[] args) throws Exception {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("prayer times stand-in on http://localhost:" + s.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 picks a free one. */
    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/v1/timings/", TimingsServer::handle);
        s.start();
        return s;
    }

    private static void handle(HttpExchange x) throws java.io.IOException {
        int code = 200;
        String body;
        try {
            if (!"GET".equals(x.getRequestMethod())) throw new IllegalArgumentException("GET only");
            String date = x.getRequestURI().getPath().substring("/v1/timings/".length());
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : (raw == null ? "" : raw).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            if (!"5".equals(q.get("method"))) throw new IllegalArgumentException("method must be 5");
            double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("latitude or longitude out of range");
            LocalDate day = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            ZoneId zone = ZoneId.of(q.get("timezonestring"));
            body = "{\"code\":200,\"status\":\"OK\",\"data\":{\"timings\":" + timings(day, lat, lon, zone) + "}}";
        } catch (Exception e) {
            code = 400;
            body = "{\"code\":400,\"status\":\"Bad Request\",\"data\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** The five times as a JSON object; throws where the sun never reaches an angle that day. */
    static String timings(LocalDate day, double lat, double lon, ZoneId zone) {
        double tz = zone.getRules().getOffset(day.atTime(12, 0).atZone(zone).toInstant()).getTotalSeconds() / 3600.0;
        double jd = day.toEpochDay() + 2440587.5 - lon / 360.0; // Julian day at local midnight
        double dhuhr = noon(jd + 0.5);
        double fajr = dhuhr - hours(jd + 0.2, lat, -19.5);
        double asr = dhuhr + hours(jd + 0.65, lat, asrAltitude(jd + 0.65, lat));
        double maghrib = dhuhr + hours(jd + 0.75, lat, -0.833);
        double isha = dhuhr + hours(jd + 0.8, lat, -17.5);
        double shift = tz - lon / 15.0;
        return "{\"Fajr\":\"" + hhmm(fajr + shift) + "\",\"Dhuhr\":\"" + hhmm(dhuhr + shift)
                + "\",\"Asr\":\"" + hhmm(asr + shift) + "\",\"Maghrib\":\"" + hhmm(maghrib + shift)
                + "\",\"Isha\":\"" + hhmm(isha + shift) + "\"}";
    }

    /** {declination in degrees, equation of time in hours} at Julian day jd (low-precision almanac formulas). */
    private static double[] sun(double jd) {
        double d = jd - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15.0;
        double eqt = q / 15.0 - ra;
        eqt -= 24.0 * Math.floor(eqt / 24.0 + 0.5);
        return new double[]{Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), eqt};
    }

    /** Solar noon in hours of mean local time. */
    private static double noon(double jd) { return 12.0 - sun(jd)[1]; }

    /** Hours between solar noon and the sun standing at the given altitude. */
    private static double hours(double jd, double lat, double altitude) {
        double dec = Math.toRadians(sun(jd)[0]), la = Math.toRadians(lat);
        double c = (Math.sin(Math.toRadians(altitude)) - Math.sin(la) * Math.sin(dec)) / (Math.cos(la) * Math.cos(dec));
        if (Double.isNaN(c) || Math.abs(c) > 1) throw new IllegalArgumentException("the sun does not reach " + altitude + "° there that day");
        return Math.toDegrees(Math.acos(c)) / 15.0;
    }

    /** Altitude at which a thing's shadow is its noon shadow plus once its length. */
    private static double asrAltitude(double jd, double lat) {
        double noonAngle = Math.toRadians(Math.abs(lat - sun(jd)[0]));
        return Math.toDegrees(Math.atan(1.0 / (1.0 + Math.tan(noonAngle))));
    }

    private static String hhmm(double h) {
        long m = Math.round(h * 60.0);
        m = ((m % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }
}
