// Stand-in for the OpenStreetMap tile server and the Nominatim reverse geocoder, which this machine
// can't reach. It draws each tile itself and names places from places.tsv beside it.
// Start: java stubs/OsmStandIn.java [port]; tests call OsmStandIn.start(0).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class OsmStandIn {
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OsmStandIn::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getAddress().getPort();
        String base = "http://127.0.0.1:" + port;
        System.out.println("-Dmyandroidauto.tiles=" + base + " -Dmyandroidauto.nominatim=" + base);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher tile = TILE.matcher(path);
        byte[] body = null;
        if (tile.matches()) {
            int zoom = Integer.parseInt(tile.group(1));
            int x = Integer.parseInt(tile.group(2));
            int y = Integer.parseInt(tile.group(3));
            if (zoom < 31 && x < 1 << zoom && y < 1 << zoom) body = tile(zoom, x, y);
        } else if (path.equals("/reverse")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            body = reverse(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")))
                .getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) body = new byte[0];
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Land with a road across it and the tile's zoom/x/y written on it. */
    private static byte[] tile(int zoom, int x, int y) throws IOException {
        // Every tile in this stub is the same green land with a diagonal road and its zoom/x/y
        // written on it, unlike OpenStreetMap, whose tiles show rendered map data.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xCDE6C0));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xF5A623));
        g.setStroke(new BasicStroke(10));
        g.drawLine(0, 0, 256, 256);
        g.setColor(new Color(0x333333));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(zoom + "/" + x + "/" + y, 16, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Nominatim's answer for the nearest place within 3 km, or its error when none is near. */
    private static String reverse(double lat, double lon) throws IOException {
        List<String> rows = Files.readAllLines(Paths.get("stubs", "places.tsv"));
        String[] keys = rows.get(0).split("\t");
        String[] best = null;
        double bestKm = 3;
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t", -1);
            double dLat = Double.parseDouble(cells[0]) - lat;
            double dLon = (Double.parseDouble(cells[1]) - lon) * Math.cos(Math.toRadians(lat));
            // This stub names the nearest row of places.tsv within 3 km by flat-map distance and
            // ends display_name with Earth, unlike Nominatim, which searches OpenStreetMap data
            // and ends it with the country.
            double km = Math.hypot(dLat, dLon) * 111.2;
            if (km < bestKm) {
                bestKm = km;
                best = cells;
            }
        }
        if (best == null) return "{\"error\":\"Unable to geocode\"}";
        StringBuilder address = new StringBuilder();
        StringBuilder display = new StringBuilder();
        for (int i = 2; i < keys.length; i++) {
            if (best[i].isEmpty()) continue;
            address.append(address.length() == 0 ? "" : ",").append('"').append(keys[i]).append("\":\"")
                .append(best[i]).append('"');
            display.append(best[i]).append(", ");
        }
        return "{\"lat\":\"" + best[0] + "\",\"lon\":\"" + best[1] + "\",\"display_name\":\"" + display
            + "Earth\",\"address\":{" + address + "}}";
    }
}
