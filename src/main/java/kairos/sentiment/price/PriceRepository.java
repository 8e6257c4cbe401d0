package kairos.sentiment.price;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Handwritten JDBC access to {@code btc_daily_prices} and {@code btc_price_snapshots}. */
@Repository
public class PriceRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public PriceRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Record one intra-day price snapshot. */
    public void insertSnapshot(BtcPrice price) {
        jdbc.update(
                "INSERT INTO btc_price_snapshots (price_usd) VALUES (:price)",
                new MapSqlParameterSource("price", price.priceUsd()));
    }

    /** Insert or update a daily price (idempotent on the date). */
    public void upsertDaily(DailyOhlc ohlc) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("date", Date.valueOf(ohlc.date()))
                .addValue("open", ohlc.open())
                .addValue("high", ohlc.high())
                .addValue("low", ohlc.low())
                .addValue("close", ohlc.close());
        // ON CONFLICT (date) needs a unique index or constraint on date. Every column is
        // overwritten from the new row, so a null open, high or low clears a value already stored.
        jdbc.update(
                """
                INSERT INTO btc_daily_prices (date, open_usd, high_usd, low_usd, close_usd)
                VALUES (:date, :open, :high, :low, :close)
                ON CONFLICT (date) DO UPDATE SET
                  open_usd = EXCLUDED.open_usd, high_usd = EXCLUDED.high_usd,
                  low_usd = EXCLUDED.low_usd, close_usd = EXCLUDED.close_usd
                """,
                params);
    }

    /** Upsert a batch (used by backfill). */
    public void upsertDaily(List<DailyOhlc> rows) {
        // Each row is its own statement. Rows written before a failing one stay written unless a
        // caller's transaction rolls them back.
        rows.forEach(this::upsertDaily);
    }

    /** Daily closes ordered ascending by date (chronological), non-null only. */
    public List<Double> closesAscending() {
        // getDouble would read a NULL as 0.0; the WHERE clause keeps such rows out.
        return jdbc.getJdbcTemplate().query(
                "SELECT close_usd FROM btc_daily_prices WHERE close_usd IS NOT NULL ORDER BY date ASC",
                (rs, rowNum) -> rs.getDouble("close_usd"));
    }

    /** Dated daily closes ascending, non-null only. */
    public List<DatedClose> datedClosesAscending() {
        return jdbc.getJdbcTemplate().query(
                "SELECT date, close_usd FROM btc_daily_prices WHERE close_usd IS NOT NULL ORDER BY date ASC",
                (rs, rowNum) -> new DatedClose(
                        rs.getDate("date").toLocalDate(), rs.getDouble("close_usd")));
    }

    /** Dated high/low/close ascending (rows with all three set only). */
    public List<DatedOhlc> datedOhlcAscending() {
        // The WHERE clause guarantees all three columns are non-null, so doubleValue never meets a
        // null BigDecimal.
        return jdbc.getJdbcTemplate().query(
                """
                SELECT date, high_usd, low_usd, close_usd FROM btc_daily_prices
                WHERE high_usd IS NOT NULL AND low_usd IS NOT NULL AND close_usd IS NOT NULL
                ORDER BY date ASC
                """,
                (rs, n) -> new DatedOhlc(rs.getDate("date").toLocalDate(),
                        rs.getBigDecimal("high_usd").doubleValue(),
                        rs.getBigDecimal("low_usd").doubleValue(),
                        rs.getBigDecimal("close_usd").doubleValue()));
    }

    /** Number of daily rows stored. */
    public long dailyCount() {
        Long n = jdbc.getJdbcTemplate()
                .queryForObject("SELECT count(*) FROM btc_daily_prices", Long.class);
        // count(*) always yields one row; the null check only guards the boxed result.
        return n == null ? 0 : n;
    }

    /** Number of intra-day snapshots stored. */
    public long snapshotCount() {
        Long n = jdbc.getJdbcTemplate()
                .queryForObject("SELECT count(*) FROM btc_price_snapshots", Long.class);
        return n == null ? 0 : n;
    }

    /**
     * Per-hour bars from collected snapshots over the last {@code lookbackHours}, computed in
     * Postgres from each hour's snapshots. Returns {@code {high, low, close}} per hour, oldest first;
     * the close is the hour's latest snapshot.
     */
    public List<OhlcBar> hourlyOhlcBars(int lookbackHours) {
        // Hours without snapshots yield no bar, so bars need not be contiguous. The cutoff is not
        // hour-aligned: with 24 hours asked at 10:30, the first bar covers only 10:30–11:00 of the
        // previous day. The close is the price at the hour's latest recorded_at.
        return jdbc.getJdbcTemplate().query(
                """
                SELECT max(price_usd) AS high, min(price_usd) AS low,
                       (array_agg(price_usd ORDER BY recorded_at DESC))[1] AS close
                FROM btc_price_snapshots
                WHERE recorded_at >= now() - make_interval(hours => ?)
                GROUP BY date_trunc('hour', recorded_at)
                ORDER BY date_trunc('hour', recorded_at) ASC
                """,
                (rs, n) -> new OhlcBar(
                        rs.getBigDecimal("high").doubleValue(),
                        rs.getBigDecimal("low").doubleValue(),
                        rs.getBigDecimal("close").doubleValue()),
                lookbackHours);
    }

    /**
     * Fill the open/high/low of an existing daily row. The close is kept; only the open, high and
     * low columns are updated.
     */
    public void enrichDailyOhlc(LocalDate date, BigDecimal open, BigDecimal high, BigDecimal low) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("date", Date.valueOf(date))
                .addValue("open", open)
                .addValue("high", high)
                .addValue("low", low);
        // With no row for the date, zero rows change and nothing is inserted.
        jdbc.update(
                """
                UPDATE btc_daily_prices SET open_usd = :open, high_usd = :high, low_usd = :low
                WHERE date = :date
                """,
                params);
    }

    /**
     * Dates in the last {@code lookbackDays} with no stored high or low, oldest-first. The current
     * (incomplete) UTC day is excluded.
     */
    public List<LocalDate> datesMissingOhlc(int lookbackDays) {
        // In Postgres a date minus an integer is a date, hence the cast. With 90 on day D this
        // gives D-90 through D-1, which is 90 dates. A row missing only its open is not selected.
        return jdbc.getJdbcTemplate().query(
                """
                SELECT date FROM btc_daily_prices
                WHERE date >= (CURRENT_DATE - CAST(? AS integer))
                  AND date < CURRENT_DATE
                  AND (high_usd IS NULL OR low_usd IS NULL)
                ORDER BY date ASC
                """,
                (rs, n) -> rs.getDate("date").toLocalDate(), lookbackDays);
    }
}
