/*
 * Stand-in for LN Markets' oracle, for trying the service where LN Markets can't be reached. It is
 * not LN Markets: it serves GET /v3/oracle/index from a points file of "ISO-8601-time,index" lines.
 *
 * Run: java stubs/lnmarkets/LnMarketsStub.java POINTS_FILE [PORT]   (port 8081 by default)
 * Then: kairos.lnmarkets.base-url=http://localhost:PORT/v3
 */

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Reads the points file once at start-up, sorts the points newest first, and serves only that
 * fixed list, so answers never change while it runs. Each request keeps the points from `from`
 * (default: all time) to `to` (default: now), cuts the result to `limit` points, and answers 400
 * with the exception's class name when a query value fails to parse.
 */
public class LnMarketsStub {

    record Point(Instant time, BigDecimal index) {}

    public static void main(String[] args) throws IOException {
        List<Point> points = Files.readAllLines(Path.of(args[0])).stream()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .map(line -> line.split(","))
                .map(cols -> new Point(Instant.parse(cols[0].strip()), new BigDecimal(cols[1].strip())))
                .sorted(Comparator.comparing(Point::time).reversed())
                .toList();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no delayed-ACK stall per fetch
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v3/oracle/index", exchange -> answer(exchange, points));
        server.start();
        System.out.println("LN Markets oracle stand-in: " + points.size() + " points on http://localhost:" + port + "/v3");
    }

    /** The points with from <= time <= to, newest first, at most limit, as a JSON array. */
    static void answer(HttpExchange exchange, List<Point> points) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            Instant to = query.containsKey("to") ? Instant.parse(query.get("to")) : Instant.now();
            Instant from = query.containsKey("from") ? Instant.parse(query.get("from")) : Instant.MIN;
            long limit = query.containsKey("limit") ? Long.parseLong(query.get("limit")) : Long.MAX_VALUE;
            body = points.stream()
                    .filter(p -> !p.time().isBefore(from) && !p.time().isAfter(to))
                    .limit(limit)
                    .map(p -> "{\"index\":" + p.index().toPlainString() + ",\"time\":\"" + p.time() + "\"}")
                    .collect(Collectors.joining(",", "[", "]"));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
