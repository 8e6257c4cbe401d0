package kairos.sentiment.schedule;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kairos.client.lnmarkets.LnMarketsClient;
import kairos.sentiment.price.DailyOhlc;
import kairos.sentiment.price.DailyOhlcResampler;
import kairos.sentiment.price.Ohlc;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Records daily bitcoin prices. On startup (opt-in) it backfills a year of closes when the table
 * is empty, then enriches recent days' OHLC; a daily scheduled run stores today's price as the
 * close and enriches the previous day. Every outcome is logged under the {@code PRICE} activity
 * category.
 *
 * <p>OHLC comes from LN Markets' oracle index points, resampled per UTC day. Days the oracle has no
 * points for stay {@code null}.
 */
@Component
public class DailyPriceJob {

    /** How far back the history backfill reaches — one year of daily prices. */
    private static final int BACKFILL_DAYS = 365;

    /** Span of each oracle fetch when walking a full day (UTC). */
    private static final int WINDOW_HOURS = 4;

    private final LnMarketsClient lnMarkets;
    private final PriceRepository priceRepository;
    private final DailyOhlcResampler resampler;
    private final ActivityLogger activityLogger;
    private final boolean backfillOnStartup;
    private final int ohlcEnrichDays;
    private final long oracleThrottleMs;

    public DailyPriceJob(LnMarketsClient lnMarkets, PriceRepository priceRepository,
                         DailyOhlcResampler resampler, ActivityLogger activityLogger,
                         @Value("${kairos.price.backfill-on-startup:false}") boolean backfillOnStartup,
                         @Value("${kairos.price.ohlc-enrich-days:90}") int ohlcEnrichDays,
                         @Value("${kairos.price.oracle-throttle-ms:2000}") long oracleThrottleMs) {
        this.lnMarkets = lnMarkets;
        this.priceRepository = priceRepository;
        this.resampler = resampler;
        this.activityLogger = activityLogger;
        this.backfillOnStartup = backfillOnStartup;
        this.ohlcEnrichDays = ohlcEnrichDays;
        this.oracleThrottleMs = oracleThrottleMs;
    }

    /** On a fresh DB (only when bootstrapping is enabled): backfill the last year of daily prices. */
    @EventListener(ApplicationReadyEvent.class)
    @Order(1)
    public void backfillIfEmpty() {
        if (!backfillOnStartup) {
            return;
        }
        try {
            // A single stored daily row is enough to skip the backfill; the year is fetched only
            // into an empty table.
            if (priceRepository.dailyCount() > 0) {
                return;
            }
            // This makes 365 fetches, each followed by the pause. At the default 2000 ms that is
            // at least 730 s before the Order(2) listener runs.
            List<DailyOhlc> history = backfillFromOracle();
            priceRepository.upsertDaily(history);
            activityLogger.logSuccess(ActivityCategory.PRICE, "price.backfill.completed",
                    "Backfilled " + history.size() + " daily prices",
                    Map.of("days", history.size()));
        } catch (RuntimeException | InterruptedException e) {
            // The pause is the only interruptible call here. Restoring the flag lets callers see
            // the interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            activityLogger.logFailure(ActivityCategory.PRICE, "price.backfill.failed",
                    "Price history backfill failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * After the base backfill, enrich the last {@code ohlc-enrich-days} of closes with oracle OHLC.
     * Ordered after {@link #backfillIfEmpty()} so the dates exist before they are enriched.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(2)
    public void enrichRecentOhlcOnStartup() {
        if (!backfillOnStartup) {
            return; // bootstrapping is off; the scheduled daily job still enriches the previous day
        }
        enrichRecentOhlc();
    }

    /**
     * Enrich every recent date whose OHLC is missing, oldest first, with the configured pause
     * between oracle fetches. A date that fails stays missing and is picked up by the next run.
     */
    public void enrichRecentOhlc() {
        List<LocalDate> dates = priceRepository.datesMissingOhlc(ohlcEnrichDays);
        // enrichDay never throws, so one failing date does not stop the loop. After an interrupt
        // the flag stays set, so every later pause throws at once and the remaining dates are
        // logged as failed.
        for (LocalDate date : dates) {
            enrichDay(date);
        }
        // The count is of dates attempted, including skipped and failed ones.
        activityLogger.logSuccess(ActivityCategory.PRICE, "price.ohlc.backfill.completed",
                "OHLC-enriched " + dates.size() + " daily rows", Map.of("days", dates.size()));
    }

    /**
     * Resolve one day's OHLC from the oracle and, when present, write it onto the existing row. A day
     * with no oracle points is skipped and its row untouched. Failures are logged, never thrown — a
     * missed day keeps its close and is picked up next run.
     */
    void enrichDay(LocalDate date) {
        try {
            Optional<Ohlc> ohlc = resampler.resample(fullDayIndex(date));
            if (ohlc.isEmpty()) {
                activityLogger.logSuccess(ActivityCategory.PRICE, "price.ohlc.skipped",
                        "No oracle points for " + date, Map.of("date", date.toString()));
                return;
            }
            Ohlc o = ohlc.get();
            // Only open, high and low are written; the close keeps the value from the daily run or
            // the backfill.
            priceRepository.enrichDailyOhlc(date, o.open(), o.high(), o.low());
            activityLogger.logSuccess(ActivityCategory.PRICE, "price.ohlc.enriched",
                    "Enriched OHLC for " + date, Map.of("date", date.toString(), "high", o.high(), "low", o.low()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            activityLogger.logFailure(ActivityCategory.PRICE, "price.ohlc.failed",
                    "OHLC enrichment interrupted for " + date, e.toString());
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.PRICE, "price.ohlc.failed",
                    "OHLC enrichment failed for " + date, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Fetch a whole UTC day's oracle points, walked as six contiguous 4h windows with the configured
     * pause between fetches. Any window failure propagates and fails the whole day.
     */
    private List<LnMarketsClient.IndexPoint> fullDayIndex(LocalDate date) throws InterruptedException {
        List<LnMarketsClient.IndexPoint> points = new ArrayList<>();
        // h runs 0, 4, ..., 20, giving six windows. WINDOW_HOURS must divide 24, or the last
        // window spills into the next day: with 5, the window from 20:00 ends at 00:59:59.
        for (int h = 0; h < 24; h += WINDOW_HOURS) {
            Instant from = date.atTime(h, 0, 0).toInstant(ZoneOffset.UTC);
            // Each window ends one second before the next starts, e.g. 04:00:00–07:59:59, so
            // adjacent windows share no instant.
            Instant to = from.plus(Duration.ofHours(WINDOW_HOURS)).minusSeconds(1);
            points.addAll(lnMarkets.indexHistory(from, to));
            // The pause also follows the last window, so consecutive days stay spaced apart.
            throttle();
        }
        return points;
    }

    /** Pause between oracle fetches. */
    private void throttle() throws InterruptedException {
        if (oracleThrottleMs > 0) {
            Thread.sleep(oracleThrottleMs);
        }
    }

    /**
     * Backfill the last {@link #BACKFILL_DAYS} daily closes from the oracle, taking each day's close
     * from its final hour ({@code 23:00–23:59:59 UTC}). Open/high/low are left {@code null}. One
     * fetch per day, throttled.
     */
    private List<DailyOhlc> backfillFromOracle() throws InterruptedException {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<LnMarketsClient.IndexPoint> points = new ArrayList<>();
        // This starts at yesterday; today is left to the daily run.
        for (int i = 1; i <= BACKFILL_DAYS; i++) {
            LocalDate date = today.minusDays(i);
            Instant from = date.atTime(23, 0, 0).toInstant(ZoneOffset.UTC);
            Instant to = date.atTime(23, 59, 59).toInstant(ZoneOffset.UTC);
            points.addAll(lnMarkets.indexHistory(from, to));
            throttle();
        }
        return lastClosePerDay(points);
    }

    /**
     * Collapse oracle index points to one row per UTC day, keeping each day's last point (in input
     * order) as the close.
     */
    static List<DailyOhlc> lastClosePerDay(List<LnMarketsClient.IndexPoint> points) {
        Map<LocalDate, BigDecimal> byDay = new LinkedHashMap<>(); // days in order of first appearance
        for (LnMarketsClient.IndexPoint p : points) {
            if (p.time() == null || p.index() == null) {
                continue;
            }
            // The day comes from the point's own UTC time. A day with no point in its final hour
            // gets no row.
            byDay.put(p.time().atZone(ZoneOffset.UTC).toLocalDate(), p.index());
        }
        List<DailyOhlc> out = new ArrayList<>();
        // These rows carry only a close; those within ohlc-enrich-days are later picked up by
        // datesMissingOhlc.
        byDay.forEach((date, close) -> out.add(new DailyOhlc(date, null, null, null, close)));
        return out;
    }

    /** Record today's price (UTC) as the daily close and enrich the previous day's OHLC. */
    @Scheduled(cron = "${kairos.schedule.daily-price-cron}", zone = "UTC")
    public void recordDailyClose() {
        // enrichDay catches its own failures, so this catch only sees failures of the price fetch,
        // the upsert or the log call. Any of those also skips enriching the previous day.
        try {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // The close is the live price when the cron fires, not an end-of-day value. Re-running
            // on the same date overwrites that close and clears any stored open, high and low.
            priceRepository.upsertDaily(
                    new DailyOhlc(today, null, null, null, lnMarkets.price()));
            activityLogger.logSuccess(ActivityCategory.PRICE, "price.daily.recorded",
                    "Recorded daily close for " + today, Map.of("date", today.toString()));
            // resolve the just-finished UTC day; anything missed is left null for a later
            // enrichRecentOhlc() run
            enrichDay(today.minusDays(1));
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.PRICE, "price.daily.failed",
                    "Daily close recording failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
