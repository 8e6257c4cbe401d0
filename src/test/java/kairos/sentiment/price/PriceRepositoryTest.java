/*
 * Tests PriceRepository against the real database: daily upserts, the search for recent days
 * lacking high or low, OHLC enrichment, and hourly bars built from snapshots. Each test empties
 * both price tables first and builds its dates from today.
 */
package kairos.sentiment.price;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class PriceRepositoryTest {

    @Autowired
    PriceRepository repository;

    @Autowired
    JdbcTemplate jdbc;

    private final LocalDate today = LocalDate.now();

    @BeforeEach
    void emptyTables() {
        jdbc.execute("TRUNCATE btc_daily_prices, btc_price_snapshots");
    }

    private static BigDecimal usd(String value) {
        return new BigDecimal(value);
    }

    @Test
    void upsertOverwritesEveryColumnOfAnExistingDate() {
        LocalDate day = today.minusDays(1);
        // The second write for day replaces open, high and low with nulls as well as the close.
        // Since no row is then left with both high and low, datedOhlcAscending is empty.
        repository.upsertDaily(List.of(
                new DailyOhlc(day, usd("1"), usd("3"), usd("0.5"), usd("2")),
                new DailyOhlc(today, null, null, null, usd("7"))));
        repository.upsertDaily(new DailyOhlc(day, null, null, null, usd("2.5")));

        assertThat(repository.dailyCount()).isEqualTo(2);
        assertThat(repository.datedClosesAscending())
                .containsExactly(new DatedClose(day, 2.5), new DatedClose(today, 7));
        assertThat(repository.datedOhlcAscending()).isEmpty();
    }

    @Test
    void datesMissingOhlcAreRecentPastDaysLackingHighOrLow() {
        // With a 10-day window, 11 days ago is outside. Ten days ago lacks a low and five days ago
        // lacks a high, so both qualify. Days 3 and 2 have both values. Today is not listed even
        // though it lacks both.
        repository.upsertDaily(List.of(
                new DailyOhlc(today.minusDays(11), null, null, null, usd("1")),
                new DailyOhlc(today.minusDays(10), null, usd("3"), null, usd("1")),
                new DailyOhlc(today.minusDays(5), null, null, usd("1"), usd("1")),
                new DailyOhlc(today.minusDays(3), null, usd("3"), usd("1"), usd("2")),
                new DailyOhlc(today.minusDays(2), usd("1"), usd("3"), usd("1"), usd("2")),
                new DailyOhlc(today, null, null, null, usd("1"))));

        assertThat(repository.datesMissingOhlc(10)).containsExactly(today.minusDays(10), today.minusDays(5));

        // Day -5 gains high 4 and low 0.5, leaves the missing list, and keeps its close of 1.
        repository.enrichDailyOhlc(today.minusDays(5), usd("1.5"), usd("4"), usd("0.5"));
        assertThat(repository.datesMissingOhlc(10)).containsExactly(today.minusDays(10));
        assertThat(repository.datedOhlcAscending()).contains(new DatedOhlc(today.minusDays(5), 4, 0.5, 1));
    }

    @Test
    void hourlyBarsTakeEachHoursRangeAndLatestSnapshot() {
        repository.insertSnapshot(new BtcPrice(usd("50")));
        // Times are relative to the start of the current hour. 150 minutes back forms its own
        // bucket. 110, 105 and 100 minutes back share the next bucket, giving high 14, low 9 and a
        // latest value of 12. 50 minutes back is the previous hour. The snapshot of 50 lands in
        // the current hour. The 30-hour-old row is outside the 24 hours but is still counted among
        // the 7 snapshots.
        jdbc.update("""
                INSERT INTO btc_price_snapshots (price_usd, recorded_at) VALUES
                (10, date_trunc('hour', now()) - interval '150 minutes'),
                (14, date_trunc('hour', now()) - interval '110 minutes'),
                (12, date_trunc('hour', now()) - interval '100 minutes'),
                (9,  date_trunc('hour', now()) - interval '105 minutes'),
                (30, date_trunc('hour', now()) - interval '50 minutes'),
                (99, now() - interval '30 hours')
                """);

        assertThat(repository.snapshotCount()).isEqualTo(7);
        assertThat(repository.hourlyOhlcBars(24)).containsExactly(
                new OhlcBar(10, 10, 10), new OhlcBar(14, 9, 12), new OhlcBar(30, 30, 30), new OhlcBar(50, 50, 50));
    }
}
