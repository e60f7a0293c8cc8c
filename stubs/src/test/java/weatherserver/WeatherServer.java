/*
 * Stand-in for the weather server and the reverse-geocoding service that the app asks over HTTP,
 * neither of which can be reached here. It takes requests in proxy form (the whole URL in the
 * request line), so the app's URLs stay as they are: point http.proxyHost/http.proxyPort at it.
 * Every answer is made from the request, the clock and the cities in cities.csv.
 *
 * Run on its own: java stubs/src/test/java/weatherserver/WeatherServer.java [port [cities.csv]]
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    static final String DEFAULT_DATA = "stubs/src/test/resources/weatherserver/cities.csv";

    /** One row of cities.csv. */
    static class City {
        String code, name, state, country;
        double lat, lon;
        ZoneId zone;
        int temperature, icon, humidity, windspeed, uv;
        int[] icons, highs, lows;
    }

    private final List<City> mCities = new ArrayList<>();
    private HttpServer mServer;

    public WeatherServer(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            City c = new City();
            c.code = f[0];
            c.name = f[1];
            c.state = f[2];
            c.country = f[3];
            c.lat = Double.parseDouble(f[4]);
            c.lon = Double.parseDouble(f[5]);
            c.zone = ZoneId.of(f[6]);
            c.temperature = Integer.parseInt(f[7]);
            c.icon = Integer.parseInt(f[8]);
            c.humidity = Integer.parseInt(f[9]);
            c.windspeed = Integer.parseInt(f[10]);
            c.uv = Integer.parseInt(f[11]);
            c.icons = ints(f[12]);
            c.highs = ints(f[13]);
            c.lows = ints(f[14]);
            mCities.add(c);
        }
    }

    /** The cities from the classpath, or else from the file beside the sources. */
    public static WeatherServer fromDefaultData() throws IOException {
        try (InputStream in = WeatherServer.class.getResourceAsStream("cities.csv")) {
            if (in != null) return new WeatherServer(List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        return new WeatherServer(Files.readAllLines(Paths.get(DEFAULT_DATA)));
    }

    private static int[] ints(String s) {
        String[] parts = s.split(",");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i].trim());
        return v;
    }

    /** Starts on the given loopback port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        String type = "text/xml; charset=utf-8";
        if (path.endsWith("/weather-data.asp")) {
            City c = q.containsKey("location") ? byCode(q.get("location"))
                    : nearest(Double.parseDouble(q.get("slat")), Double.parseDouble(q.get("slon")));
            body = c == null ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><adc_database><failure>Invalid Location</failure></adc_database>"
                    : weatherXml(c, ZonedDateTime.now(c.zone));
        } else if (path.endsWith("/city-find.asp")) {
            body = searchXml(q.getOrDefault("location", ""));
        } else if (path.endsWith("/geocode/json")) {
            // Unlike the geocoding service, which answers with the address at the given point,
            // this stub always answers OK with the nearest listed city however far away, and it
            // treats a missing latlng as 0,0.
            String[] ll = q.getOrDefault("latlng", "0,0").split(",");
            body = geocodeJson(nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
            type = "application/json; charset=utf-8";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    City byCode(String code) {
        for (City c : mCities) if (c.code.equalsIgnoreCase(code)) return c;
        return null;
    }

    City nearest(double lat, double lon) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : mCities) {
            double dLat = c.lat - lat, dLon = (c.lon - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    String searchXml(String word) {
        StringBuilder locations = new StringBuilder();
        int n = 0;
        String w = word.trim().toLowerCase(Locale.ROOT);
        for (City c : mCities) {
            if (!w.isEmpty() && c.name.toLowerCase(Locale.ROOT).contains(w)) {
                locations.append("<location id=\"").append(++n).append("\" city=\"").append(esc(c.name))
                        .append("\" state=\"").append(esc(c.state)).append("\" location=\"").append(esc(c.code)).append("\"/>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><adc_database><citylist us=\"0\" intl=\"" + n + "\">"
                + locations + "</citylist></adc_database>";
    }

    /** Sunrise or sunset, local clock time, from the sun's declination on that day. */
    static LocalTime sun(City c, ZonedDateTime now, boolean rise) {
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + now.getDayOfYear()) / 365.0);
        // The hour angle is taken for the sun's centre on the horizon, with no allowance for
        // refraction, the solar disc or the equation of time, so these times can be some minutes
        // off a real sunrise table.
        double cos = -Math.tan(Math.toRadians(c.lat)) * Math.tan(decl);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15.0;
        double noon = 12 + (now.getOffset().getTotalSeconds() / 3600.0) - c.lon / 15.0;
        double h = rise ? noon - halfDay : noon + halfDay;
        int minutes = (int) Math.round(((h % 24) + 24) % 24 * 60) % (24 * 60);
        return LocalTime.of(minutes / 60, minutes % 60);
    }

    static String ampm(LocalTime t) {
        int h = t.getHour() % 12 == 0 ? 12 : t.getHour() % 12;
        return String.format("%d:%02d %s", h, t.getMinute(), t.getHour() < 12 ? "AM" : "PM");
    }

    static String hours(int seconds) {
        double h = seconds / 3600.0;
        return h == Math.rint(h) ? Integer.toString((int) h) : Double.toString(h);
    }

    String weatherXml(City c, ZonedDateTime now) {
        LocalTime rise = sun(c, now, true), set = sun(c, now, false);
        boolean day = !now.toLocalTime().isBefore(rise) && now.toLocalTime().isBefore(set);
        int standard = c.zone.getRules().getStandardOffset(now.toInstant()).getTotalSeconds();
        int current = now.getOffset().getTotalSeconds();
        String web = "http://www.accuweather.com/m/";
        String loc = esc(c.code);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><adc_database>");
        x.append("<local><city>").append(esc(c.name)).append("</city><state>").append(esc(c.state))
                .append("</state><lat>").append(c.lat).append("</lat><lon>").append(c.lon)
                .append("</lon><time>").append(now.getHour()).append(String.format(":%02d", now.getMinute()))
                .append("</time><timeZone>").append(hours(standard)).append("</timeZone><obsDaylight>")
                .append(current != standard ? 1 : 0).append("</obsDaylight><currentGmtOffset>").append(hours(current))
                .append("</currentGmtOffset><timeZoneAbbreviation>")
                .append(c.zone.getDisplayName(TextStyle.SHORT, Locale.US)).append("</timeZoneAbbreviation></local>");
        x.append("<currentconditions daylight=\"").append(day ? "True" : "False").append("\"><url>").append(web)
                .append("current-conditions.aspx?loc=").append(loc).append("</url><realfeel>")
                .append(c.temperature - 1).append("</realfeel><temperature>").append(c.temperature)
                .append("</temperature><humidity>").append(c.humidity).append("%</humidity><weathericon>")
                .append(c.icon).append("</weathericon><windspeed>").append(c.windspeed)
                .append("</windspeed><uvindex index=\"").append(c.uv).append("\"/></currentconditions>");
        x.append("<forecast><url>").append(web).append("forecast.aspx?loc=").append(loc).append("</url>");
        // Every forecast day takes its icon and temperatures from the fixed lists in cities.csv,
        // whatever the date, and the number of days is the length of the icons list.
        for (int i = 0; i < c.icons.length; i++) {
            ZonedDateTime d = now.plusDays(i);
            DayOfWeek dow = d.getDayOfWeek();
            x.append("<day number=\"").append(i + 1).append("\"><obsdate>").append(d.getMonthValue()).append('/')
                    .append(d.getDayOfMonth()).append('/').append(d.getYear()).append("</obsdate><daycode>")
                    .append(dow.getDisplayName(TextStyle.FULL, Locale.US)).append("</daycode><sunrise>")
                    .append(ampm(sun(c, d, true))).append("</sunrise><sunset>").append(ampm(sun(c, d, false)))
                    .append("</sunset><daytime><weathericon>").append(c.icons[i]).append("</weathericon><hightemperature>")
                    .append(c.highs[i]).append("</hightemperature><lowtemperature>").append(c.lows[i])
                    .append("</lowtemperature></daytime><nighttime><weathericon>").append(c.icons[i] <= 5 ? c.icons[i] + 32 : c.icons[i])
                    .append("</weathericon></nighttime></day>");
        }
        return x.append("</forecast></adc_database>").toString();
    }

    /**
     * Only address_components is returned, without the service's formatted_address, geometry or
     * place_id. The country's short_name is the second '|'-separated field of the city code.
     */
    String geocodeJson(City c) {
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":["
                + "{\"long_name\":\"" + c.name + "\",\"short_name\":\"" + c.name + "\",\"types\":[\"locality\",\"political\"]},"
                + "{\"long_name\":\"" + c.state + "\",\"short_name\":\"" + c.state + "\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
                + "{\"long_name\":\"" + c.country + "\",\"short_name\":\"" + c.code.split("\\|")[1] + "\",\"types\":[\"country\",\"political\"]}]}]}";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WeatherServer server = args.length > 1 ? new WeatherServer(Files.readAllLines(Paths.get(args[1]))) : fromDefaultData();
        System.out.println("weather server on 127.0.0.1:" + server.start(port));
    }
}
