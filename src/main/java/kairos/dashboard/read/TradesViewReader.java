/*
 * Builds a TradesView from two queries over trades that share one column list and one row mapper.
 * Open trades (closed_at null) come newest opening first with no limit. Closed trades come newest
 * closing first and are limited to history rows.
 */
package kairos.dashboard.read;

import java.time.OffsetDateTime;

import kairos.dashboard.view.TradesView;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Reads the open trades and the {@code history} most recently closed ones from {@code trades}. */
@Repository
public class TradesViewReader {

    /**
     * Ends with a space so each WHERE clause can be appended directly.
     */
    private static final String COLUMNS =
            "SELECT id, side, quantity, entry_price, exit_price, pnl, opened_at, closed_at FROM trades ";

    /**
     * getObject with OffsetDateTime returns null for a null closed_at, so an open trade maps
     * without error. Every decimal column goes through the same conversion helper as the price
     * history.
     */
    private static final RowMapper<TradesView.Trade> TRADE = (rs, rowNum) -> new TradesView.Trade(
            rs.getLong("id"), rs.getString("side"),
            PriceHistoryReader.toDouble(rs.getBigDecimal("quantity")),
            PriceHistoryReader.toDouble(rs.getBigDecimal("entry_price")),
            PriceHistoryReader.toDouble(rs.getBigDecimal("exit_price")),
            PriceHistoryReader.toDouble(rs.getBigDecimal("pnl")),
            rs.getObject("opened_at", OffsetDateTime.class), rs.getObject("closed_at", OffsetDateTime.class));

    private final NamedParameterJdbcTemplate jdbc;

    public TradesViewReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Open trades are not limited, so history bounds only the closed list.
     */
    public TradesView read(int history) {
        // history reaches LIMIT as given; PostgreSQL refuses a negative one.
        return new TradesView(
                jdbc.query(COLUMNS + "WHERE closed_at IS NULL ORDER BY opened_at DESC", TRADE),
                jdbc.query(COLUMNS + "WHERE closed_at IS NOT NULL ORDER BY closed_at DESC LIMIT :history",
                        new MapSqlParameterSource("history", history), TRADE));
    }
}
