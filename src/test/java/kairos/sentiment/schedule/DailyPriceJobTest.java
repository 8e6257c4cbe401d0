/*
 * Drives DailyPriceJob against a local HttpServer that serves the oracle's /v3/oracle/index path.
 * The server generates a point every 20 minutes from a formula of the time, so each test computes
 * expected prices with the same index method. DynamicPropertySource points the client at the
 * server before the context starts. Each test resets the failure flag and empties the daily and
 * activity tables, then checks stored rows and the activity keys logged in id order.
 */
package kairos.sentiment.schedule;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kairos.sentiment.price.DailyOhlc;
import kairos.sentiment.price.PriceRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(properties = "kairos.price.backfill-on-startup=true")
class DailyPriceJobTest {

    /** The oracle: a point every 20 minutes, newest first, answering 500 while {@code failing}. */
    private static HttpServer oracle;
    /**
     * volatile because the server's handler thread reads the flag while the test thread sets it.
     */
    private static volatile boolean failing;

    @DynamicPropertySource
    static void oracleBaseUrl(DynamicPropertyRegistry registry) throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms delayed-ACK stall per fetch
        // Port 0 lets the system choose a free port; the registered URL reads the actual one back.
        oracle = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        oracle.createContext("/v3/oracle/index", DailyPriceJobTest::answer);
        oracle.start();
        // The base URL ends in /v3, so the client's /oracle/index path reaches the context above.
        registry.add("kairos.lnmarkets.base-url", () -> "http://localhost:" + oracle.getAddress().getPort() + "/v3");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Splits each pair on its first = only, so a value keeps any later = characters.
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv[1]);
        }
        // price() sends only limit=1, so the range runs from the epoch to now and the newest point
        // is returned.
        Instant to = query.containsKey("to") ? Instant.parse(query.get("to")) : Instant.now();
        Instant from = query.containsKey("from") ? Instant.parse(query.get("from")) : Instant.EPOCH;
        List<String> points = new ArrayList<>();
        // Walks back from the last 20-minute mark at or before to, 1200 seconds per step. It stops
        // once before from or once limit points are collected, which gives the newest-first order
        // the client sorts.
        for (Instant t = latestPoint(to); !t.isBefore(from) && points.size() < Integer.parseInt(query.get("limit"));
                t = t.minusSeconds(1200)) {
            points.add("{\"index\":" + index(t).toPlainString() + ",\"time\":\"" + t + "\"}");
        }
        byte[] body = ("[" + String.join(",", points) + "]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The same body is sent with a 500, so only the status marks the failure.
        exchange.sendResponseHeaders(failing ? 500 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Instant latestPoint(Instant to) {
        // Integer division floors the time to a multiple of 1200 seconds; for example, 10:47:30
        // becomes 10:40:00. A day of 86400 seconds holds exactly 72 such steps, so the marks align
        // with UTC midnight.
        return Instant.ofEpochSecond(to.getEpochSecond() / 1200 * 1200);
    }

    /** Over a day: open 5.00 at 00:00, high 23.40 at 06:40, low 0.00 at 13:00, 22.40 at 23:40. */
    private static BigDecimal index(Instant t) {
        ZonedDateTime utc = t.atZone(ZoneOffset.UTC);
        // The hour term is (7h + 5) mod 24, plus minutes / 100, offset by the epoch day times 100.
        // At 06:40 this is 47 mod 24 = 23 plus 0.40. At 13:00 it is 96 mod 24 = 0. At 23:40 it is
        // 166 mod 24 = 22 plus 0.40. Because 7 and 24 share no factor, each hour gets a distinct
        // value.
        return BigDecimal.valueOf(utc.toLocalDate().toEpochDay() * 100 + (utc.getHour() * 7 + 5) % 24)
                .add(BigDecimal.valueOf(utc.getMinute(), 2));
    }

    private static BigDecimal index(LocalDate date, int hour, int minute) {
        return index(date.atTime(hour, minute).toInstant(ZoneOffset.UTC));
    }

    @Autowired
    DailyPriceJob job;

    @Autowired
    PriceRepository repository;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * A UTC date, matching the day boundaries the index formula uses.
     */
    private final LocalDate today = LocalDate.now(ZoneOffset.UTC);

    @BeforeEach
    void emptyTables() {
        failing = false;
        jdbc.execute("TRUNCATE btc_daily_prices, activity_log");
    }

    private Map<String, Object> row(LocalDate date) {
        return jdbc.queryForMap("SELECT open_usd, high_usd, low_usd, close_usd FROM btc_daily_prices WHERE date = ?", date);
    }

    private List<String> loggedKeys() {
        return jdbc.queryForList("SELECT key FROM activity_log ORDER BY id", String.class);
    }

    @Test
    void backfillStoresAYearOfClosesFromEachDaysLastHourOnlyIntoAnEmptyTable() {
        // The second call finds the table filled and adds nothing, which the row count and the
        // single logged key confirm.
        job.backfillIfEmpty();
        job.backfillIfEmpty();

        // Each checked close equals its day's 23:40 point, the last 20-minute mark of the day.
        // Backfill stores only the close, so high stays null.
        assertThat(repository.dailyCount()).isEqualTo(365);
        Map<String, Object> yesterday = row(today.minusDays(1));
        assertThat((BigDecimal) yesterday.get("close_usd")).isEqualByComparingTo(index(today.minusDays(1), 23, 40));
        assertThat(yesterday.get("high_usd")).isNull();
        assertThat((BigDecimal) row(today.minusDays(365)).get("close_usd"))
                .isEqualByComparingTo(index(today.minusDays(365), 23, 40));
        assertThat(loggedKeys()).containsExactly("price.backfill.completed");
    }

    @Test
    void startupEnrichmentFillsRecentDaysFromTheirSixWindows() {
        // A day 3 back is inside the enrichment window and one 200 back is outside it. Only the
        // first gains open, high and low, and its stored close of 1 is kept.
        LocalDate day = today.minusDays(3);
        repository.upsertDaily(List.of(
                new DailyOhlc(day, null, null, null, BigDecimal.ONE),
                new DailyOhlc(today.minusDays(200), null, null, null, BigDecimal.ONE)));

        job.enrichRecentOhlcOnStartup();

        Map<String, Object> enriched = row(day);
        assertThat((BigDecimal) enriched.get("open_usd")).isEqualByComparingTo(index(day, 0, 0));
        assertThat((BigDecimal) enriched.get("high_usd")).isEqualByComparingTo(index(day, 6, 40));
        assertThat((BigDecimal) enriched.get("low_usd")).isEqualByComparingTo(index(day, 13, 0));
        assertThat((BigDecimal) enriched.get("close_usd")).isEqualByComparingTo(BigDecimal.ONE);
        assertThat(row(today.minusDays(200)).get("high_usd")).isNull();
        assertThat(loggedKeys()).containsExactly("price.ohlc.enriched", "price.ohlc.backfill.completed");
    }

    @Test
    void dailyRunStoresTodaysPriceAndEnrichesYesterday() {
        repository.upsertDaily(new DailyOhlc(today.minusDays(1), null, null, null, BigDecimal.ONE));
        // The newest point may move to the next 20-minute mark during the call, so the close is
        // accepted if it matches either mark.
        BigDecimal before = index(latestPoint(Instant.now()));

        job.recordDailyClose();

        BigDecimal close = (BigDecimal) row(today).get("close_usd");
        assertThat(close.compareTo(before) == 0 || close.compareTo(index(latestPoint(Instant.now()))) == 0).isTrue();
        // Yesterday's close-only row is enriched in the same run, gaining its 06:40 high.
        assertThat((BigDecimal) row(today.minusDays(1)).get("high_usd"))
                .isEqualByComparingTo(index(today.minusDays(1), 6, 40));
        assertThat(loggedKeys()).containsExactly("price.daily.recorded", "price.ohlc.enriched");
    }

    @Test
    void anOracleFailureIsLoggedNotThrown() {
        // With the oracle answering 500, recordDailyClose must return normally, store no row, and
        // log a failure whose error text includes the status.
        failing = true;

        job.recordDailyClose();

        assertThat(repository.dailyCount()).isZero();
        Map<String, Object> logged = jdbc.queryForMap("SELECT key, success, error FROM activity_log");
        assertThat(logged).containsEntry("key", "price.daily.failed").containsEntry("success", false);
        assertThat((String) logged.get("error")).contains("500");
    }
}
