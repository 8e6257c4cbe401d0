/*
 * Assembles an Overview from four reads: the daily and snapshot counts from PriceRepository, the
 * open-trade count from trades, and the newest btc_daily_prices row. When no daily row exists, the
 * date and close come back null while the three counts are still filled.
 */
package kairos.dashboard.read;

import java.util.List;

import kairos.dashboard.view.Overview;
import kairos.sentiment.price.PriceRepository;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Reads the latest daily close and the row counts behind the overview. */
@Repository
public class OverviewReader {

    private final NamedParameterJdbcTemplate jdbc;
    private final PriceRepository priceRepository;

    public OverviewReader(NamedParameterJdbcTemplate jdbc, PriceRepository priceRepository) {
        this.jdbc = jdbc;
        this.priceRepository = priceRepository;
    }

    public Overview read() {
        long dailyPrices = priceRepository.dailyCount();
        long snapshots = priceRepository.snapshotCount();
        // count(*) yields exactly one row even on an empty table, so queryForObject has a value to
        // return. A trade is open while closed_at is null.
        Long openTrades = jdbc.getJdbcTemplate()
                .queryForObject("SELECT count(*) FROM trades WHERE closed_at IS NULL", Long.class);
        // query is used rather than queryForObject so that an empty table gives an empty list
        // instead of an exception. The counts read above are passed into the mapped row.
        List<Overview> latest = jdbc.getJdbcTemplate().query(
                "SELECT date, close_usd FROM btc_daily_prices ORDER BY date DESC LIMIT 1",
                (rs, rowNum) -> new Overview(rs.getDate("date").toLocalDate(),
                        PriceHistoryReader.toDouble(rs.getBigDecimal("close_usd")), dailyPrices, snapshots, openTrades));
        return latest.isEmpty()
                ? new Overview(null, null, dailyPrices, snapshots, openTrades)
                : latest.get(0);
    }
}
