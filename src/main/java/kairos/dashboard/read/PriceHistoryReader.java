package kairos.dashboard.read;

import java.math.BigDecimal;
import java.util.List;

import kairos.dashboard.view.DailyPricePoint;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the daily BTC OHLC series straight from the {@code btc_daily_prices} table. The
 * range bound is a named parameter ({@code days}, PreparedStatement-bound), never string-
 * concatenated into the SQL.
 *
 * <p>Returns the rows dated within the last {@code days} days, in ascending chronology.
 */
@Repository
public class PriceHistoryReader {

    /** One ascending OHLC row per {@code date}; columns are read by name. */
    private static final String SQL = """
            SELECT date, open_usd, high_usd, low_usd, close_usd FROM btc_daily_prices
            WHERE date > (now()::date - make_interval(days => :days))
            ORDER BY date ASC
            """;

    private final NamedParameterJdbcTemplate jdbc;

    public PriceHistoryReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public List<DailyPricePoint> read(int days) {
        // With days=90 the cutoff is 90 days before today, and the strict > keeps only later
        // dates, so the result covers the 90 days ending today. With days=0 only dates after today
        // qualify.
        return jdbc.query(SQL, new MapSqlParameterSource("days", days),
                (rs, rowNum) -> new DailyPricePoint(
                        rs.getDate("date").toLocalDate(),
                        toDouble(rs.getBigDecimal("open_usd")),
                        toDouble(rs.getBigDecimal("high_usd")),
                        toDouble(rs.getBigDecimal("low_usd")),
                        toDouble(rs.getBigDecimal("close_usd"))));
    }

    /**
     * A NULL price column stays null instead of becoming 0. Non-null values go through
     * doubleValue, so digits beyond double precision are rounded.
     */
    static Double toDouble(BigDecimal bd) {
        return bd == null ? null : bd.doubleValue();
    }
}
