/*
 * Exercises the dashboard endpoints end to end. Each test empties the tables, seeds rows through
 * JdbcTemplate or ActivityLogger, issues a GET through MockMvc and checks the JSON body. Dates are
 * built from LocalDate.now(), so the expectations hold on any day. Every dashboard request also
 * logs its own PLATFORM success row, which the activity tests take into account.
 */
package kairos.dashboard;

import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.nullValue;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.Map;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Boots the whole application against its configured database, so the tables named in the inserts
 * below must exist.
 */
@SpringBootTest
@AutoConfigureMockMvc
class DashboardControllerTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    ActivityLogger activityLogger;

    @BeforeEach
    void emptyTables() {
        // One TRUNCATE over all six tables gives each test an empty start in any run order. A
        // table left out would let one test's rows leak into another's counts.
        jdbc.execute("TRUNCATE btc_daily_prices, btc_price_snapshots, activity_log, trades, news_articles, funding_rates");
    }

    /**
     * Inserts positionally, so the values must follow the table's column order of date, open,
     * high, low, close. Null open, high and low model close-only days.
     */
    private void daily(int daysAgo, Double open, Double high, Double low, double close) {
        jdbc.update("INSERT INTO btc_daily_prices VALUES (?, ?, ?, ?, ?)",
                LocalDate.now().minusDays(daysAgo), open, high, low, close);
    }

    @Test
    void priceHistoryReturnsTheDaysWithinTheWindowAscending() throws Exception {
        // The response has two entries, so the 100-day-old row falls outside the endpoint's
        // default window. The other two are inserted newest first to show the result is sorted by
        // date ascending.
        daily(100, 1.0, 2.0, 0.5, 1.5);
        daily(1, null, null, null, 20.5);
        daily(3, 9.0, 11.0, 8.0, 10.0);
        mvc.perform(get("/dashboard/price-history"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].date").value(LocalDate.now().minusDays(3).toString()))
                .andExpect(jsonPath("$[0].high").value(11.0))
                .andExpect(jsonPath("$[1].open").value(nullValue()))
                .andExpect(jsonPath("$[1].close").value(20.5));
    }

    @Test
    void overviewShowsTheLatestCloseAndTheCounts() throws Exception {
        // Runs first on empty tables. The date and close are null while dailyPrices is 0, which is
        // the empty-list branch of OverviewReader.
        mvc.perform(get("/dashboard/overview"))
                .andExpect(jsonPath("$.latestDate").value(nullValue()))
                .andExpect(jsonPath("$.latestClose").value(nullValue()))
                .andExpect(jsonPath("$.dailyPrices").value(0));
        daily(2, null, null, null, 100.0);
        daily(1, null, null, null, 101.25);
        jdbc.update("INSERT INTO btc_price_snapshots (price_usd) VALUES (101), (102), (103)");
        // Only the 'buy' row has a null closed_at, so openTrades must be 1.
        jdbc.update("INSERT INTO trades (side, opened_at, closed_at) VALUES ('buy', now(), NULL), ('sell', now(), now())");
        mvc.perform(get("/dashboard/overview"))
                .andExpect(jsonPath("$.latestDate").value(LocalDate.now().minusDays(1).toString()))
                .andExpect(jsonPath("$.latestClose").value(101.25))
                .andExpect(jsonPath("$.dailyPrices").value(2))
                .andExpect(jsonPath("$.snapshots").value(3))
                .andExpect(jsonPath("$.openTrades").value(1));
    }

    @Test
    void tradesShowsOpenTradesAndTheLatestClosedOnesNewestFirst() throws Exception {
        // Open trades sort by opened_at descending, so the 'sell' at 110, opened an hour ago,
        // comes first. history=1 keeps only the trade closed four days ago, whose pnl is 20.
        jdbc.update("""
                INSERT INTO trades (side, entry_price, exit_price, pnl, opened_at, closed_at) VALUES
                ('buy', 100, NULL, NULL, now() - interval '2 hours', NULL),
                ('sell', 110, NULL, NULL, now() - interval '1 hour', NULL),
                ('buy', 80, 70, -10, now() - interval '7 days', now() - interval '6 days'),
                ('sell', 120, 100, 20, now() - interval '5 days', now() - interval '4 days')
                """);
        mvc.perform(get("/dashboard/trades").param("history", "1"))
                .andExpect(jsonPath("$.open.length()").value(2))
                .andExpect(jsonPath("$.open[0].entryPrice").value(110.0))
                .andExpect(jsonPath("$.open[0].exitPrice").value(nullValue()))
                .andExpect(jsonPath("$.history.length()").value(1))
                .andExpect(jsonPath("$.history[0].pnl").value(20.0));
    }

    @Test
    void sentimentShowsTheLatestScoredArticlesAndFundingRates() throws Exception {
        // The newest row has no score and is filtered out, so articles=1 returns 'mid' rather than
        // 'unscored'.
        jdbc.update("""
                INSERT INTO news_articles (published_at, source, title, sentiment_score) VALUES
                (now() - interval '3 hours', 'wire', 'old', -0.5),
                (now() - interval '2 hours', 'wire', 'mid', 0.25),
                (now() - interval '1 hour', 'wire', 'unscored', NULL)
                """);
        // funding=5 exceeds the two rows, so both come back newest first, led by the current
        // -0.0002.
        jdbc.update("INSERT INTO funding_rates (time, rate) VALUES (now() - interval '8 hours', 0.0001), (now(), -0.0002)");
        mvc.perform(get("/dashboard/sentiment").param("articles", "1").param("funding", "5"))
                .andExpect(jsonPath("$.articles.length()").value(1))
                .andExpect(jsonPath("$.articles[0].title").value("mid"))
                .andExpect(jsonPath("$.articles[0].sentimentScore").value(0.25))
                .andExpect(jsonPath("$.funding.length()").value(2))
                .andExpect(jsonPath("$.funding[0].rate").value(-0.0002));
    }

    @Test
    void indicatorsHistoryComputesOverTheWholeSeriesButReturnsOnlyRecentDays() throws Exception {
        // Sixty closes from 100 fifty-nine days ago up to 159 today, each one higher than the day
        // before.
        for (int i = 0; i < 60; i++) {
            daily(59 - i, null, null, null, 100 + i);
        }
        // days=5 keeps dates after today minus five, that is today-4 through today. SMA50 on the
        // last day averages 110 through 159, (110 + 159) / 2 = 134.5. Sixty closes cannot fill a
        // 200-day window. Every change is +1, so the average loss stays 0 and RSI is 100.
        mvc.perform(get("/dashboard/indicators-history").param("days", "5"))
                .andExpect(jsonPath("$.length()").value(5))
                .andExpect(jsonPath("$[0].date").value(LocalDate.now().minusDays(4).toString()))
                .andExpect(jsonPath("$[4].close").value(159.0))
                .andExpect(jsonPath("$[4].sma50").value(closeTo(134.5, 1e-9)))
                .andExpect(jsonPath("$[4].sma200").value(nullValue()))
                .andExpect(jsonPath("$[4].rsi14").value(closeTo(100.0, 1e-9)));
    }

    @Test
    void activitySummaryCountsOutcomesPerCategoryWithinTheWindow() throws Exception {
        // Seeds two PRICE successes and one PRICE failure inside the window, one PLATFORM failure,
        // and a PRICE failure that is backdated below.
        activityLogger.logSuccess(ActivityCategory.PRICE, "price.daily.recorded", "ok", Map.of());
        activityLogger.logSuccess(ActivityCategory.PRICE, "price.daily.recorded", "ok", Map.of());
        activityLogger.logFailure(ActivityCategory.PRICE, "price.daily.failed", "failed", "boom");
        activityLogger.logFailure(ActivityCategory.PLATFORM, "x.failed", "failed", "boom");
        activityLogger.logFailure(ActivityCategory.PRICE, "price.daily.failed", "long ago", "boom");
        // Moving the 'long ago' row 30 hours back puts it outside the 24-hour window. Without
        // this, PRICE would show 2 failures.
        jdbc.update("UPDATE activity_log SET recorded_at = now() - interval '30 hours' WHERE message = 'long ago'");
        // The request logs its own PLATFORM success before the summary is read.
        mvc.perform(get("/dashboard/activity-summary"))
                .andExpect(jsonPath("$.windowHours").value(24))
                .andExpect(jsonPath("$.categories.length()").value(2))
                .andExpect(jsonPath("$.categories[0].category").value("PLATFORM"))
                .andExpect(jsonPath("$.categories[0].successes").value(1))
                .andExpect(jsonPath("$.categories[0].failures").value(1))
                .andExpect(jsonPath("$.categories[1].category").value("PRICE"))
                .andExpect(jsonPath("$.categories[1].successes").value(2))
                .andExpect(jsonPath("$.categories[1].failures").value(1));
    }

    @Test
    void aDashboardRequestLogsItsParameters() throws Exception {
        // Only articles is given. The logged detail shows funding as 30, the value the endpoint
        // records when the parameter is absent.
        mvc.perform(get("/dashboard/sentiment").param("articles", "3")).andExpect(status().isOk());
        // Comparing as jsonb ignores key order and spacing in the stored JSON. queryForMap
        // requires exactly one row, so the request must have logged exactly one entry.
        Map<String, Object> row = jdbc.queryForMap("""
                SELECT category, success, key, message, detail = '{"articles": 3, "funding": 30}'::jsonb AS detail
                FROM activity_log
                """);
        assertThat(row).containsEntry("category", "PLATFORM").containsEntry("success", true)
                .containsEntry("key", "dashboard.request").containsEntry("message", "Dashboard sentiment")
                .containsEntry("detail", true);
    }
}
