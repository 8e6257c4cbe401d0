/*
 * Serves six GET endpoints under /dashboard. Each one records an activity through trace and then
 * hands its bound query values to one injected reader, returning that reader's result unchanged as
 * the response body. The overview endpoint takes no parameters. The controller keeps no state
 * beyond its final collaborator references, so requests do not depend on each other.
 */
package kairos.dashboard;

import java.util.List;
import java.util.Map;

import kairos.dashboard.read.ActivitySummaryReader;
import kairos.dashboard.read.IndicatorHistoryReader;
import kairos.dashboard.read.OverviewReader;
import kairos.dashboard.read.PriceHistoryReader;
import kairos.dashboard.read.SentimentViewReader;
import kairos.dashboard.read.TradesViewReader;
import kairos.dashboard.view.ActivitySummary;
import kairos.dashboard.view.DailyPricePoint;
import kairos.dashboard.view.IndicatorPoint;
import kairos.dashboard.view.Overview;
import kairos.dashboard.view.SentimentView;
import kairos.dashboard.view.TradesView;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only HTTP views of the current system state.
 *
 * <p>Every view logs a PLATFORM success activity carrying a detail map of its request
 * parameters.
 */
@RestController
@RequestMapping("/dashboard")
public class DashboardController {

    /**
     * Set once by the constructor and never reassigned; each endpoint uses the logger plus exactly
     * one reader.
     */
    private final ActivityLogger activityLogger;
    private final OverviewReader overviewReader;
    private final TradesViewReader tradesViewReader;
    private final SentimentViewReader sentimentViewReader;
    private final ActivitySummaryReader activitySummaryReader;
    private final IndicatorHistoryReader indicatorHistoryReader;
    private final PriceHistoryReader priceHistoryReader;

    public DashboardController(ActivityLogger activityLogger, OverviewReader overviewReader,
                               TradesViewReader tradesViewReader, SentimentViewReader sentimentViewReader,
                               ActivitySummaryReader activitySummaryReader,
                               IndicatorHistoryReader indicatorHistoryReader,
                               PriceHistoryReader priceHistoryReader) {
        this.activityLogger = activityLogger;
        this.overviewReader = overviewReader;
        this.tradesViewReader = tradesViewReader;
        this.sentimentViewReader = sentimentViewReader;
        this.activitySummaryReader = activitySummaryReader;
        this.indicatorHistoryReader = indicatorHistoryReader;
        this.priceHistoryReader = priceHistoryReader;
    }

    @GetMapping("/overview")
    public Overview overview() {
        // Logging runs before the read, so the activity is recorded even if the reader then
        // throws; the empty map gives a detail with no parameters.
        trace("overview", Map.of());
        return overviewReader.read();
    }

    @GetMapping("/trades")
    public TradesView trades(@RequestParam(defaultValue = "50") int history) {
        // An omitted history arrives as 50, so the detail records the value actually used, e.g.
        // GET /dashboard/trades logs {history=50}; a non-integer value fails Spring's binding
        // before this method runs, so nothing is logged.
        trace("trades", Map.of("history", history));
        return tradesViewReader.read(history);
    }

    @GetMapping("/sentiment")
    public SentimentView sentiment(@RequestParam(defaultValue = "20") int articles,
                                   @RequestParam(defaultValue = "30") int funding) {
        // Both counts go into one detail map; Map.of promises no iteration order, so the keys may
        // not follow the parameter order.
        trace("sentiment", Map.of("articles", articles, "funding", funding));
        return sentimentViewReader.read(articles, funding);
    }

    /**
     * Historical indicator series: {@code GET /dashboard/indicators-history?days=} with
     * {@code days} defaulted to {@code 800} when omitted.
     */
    @GetMapping("/indicators-history")
    public List<IndicatorPoint> indicatorsHistory(@RequestParam(defaultValue = "800") int days) {
        // The same days value feeds both the log and the reader, e.g. ?days=30 logs {days=30} and
        // requests 30 days.
        trace("indicators-history", Map.of("days", days));
        return indicatorHistoryReader.read(days);
    }

    /**
     * Daily price series: {@code GET /dashboard/price-history?days=} with {@code days}
     * defaulted to {@code 90} when omitted; returns ascending OHLC rows (USD).
     */
    @GetMapping("/price-history")
    public List<DailyPricePoint> priceHistory(@RequestParam(defaultValue = "90") int days) {
        // The reader keeps rows dated after today minus days, so days=90 covers today and the 89
        // days before it.
        trace("price-history", Map.of("days", days));
        return priceHistoryReader.read(days);
    }

    /**
     * Activity summary: {@code GET /dashboard/activity-summary?window=} with {@code window}
     * defaulted to {@code 24} when omitted.
     */
    @GetMapping("/activity-summary")
    public ActivitySummary activitySummary(@RequestParam(defaultValue = "24") int window) {
        trace("activity-summary", Map.of("window", window));
        return activitySummaryReader.read(window);
    }

    /** Logs the dashboard read itself. */
    void trace(String view, Map<String, Object> detail) {
        // The view name becomes the message suffix, e.g. "Dashboard price-history", while the
        // event key stays dashboard.request for every endpoint.
        activityLogger.logSuccess(ActivityCategory.PLATFORM, "dashboard.request",
                "Dashboard " + view, detail);
    }
}
