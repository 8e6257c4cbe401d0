package kairos.sentiment.price;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import kairos.client.lnmarkets.LnMarketsClient;

import org.springframework.stereotype.Component;

/** Resamples LN Markets oracle points into a daily OHLC. */
@Component
public class DailyOhlcResampler {

    /**
     * Resample a day's oracle points into one {open, high, low, close}; empty when no point has
     * both a time and an index.
     */
    public Optional<Ohlc> resample(List<LnMarketsClient.IndexPoint> dayPoints) {
        // Open and close are chosen by timestamp, not list position, so the input need not be
        // sorted. On a tied time, the first point seen wins.
        BigDecimal open = null;
        BigDecimal high = null;
        BigDecimal low = null;
        BigDecimal close = null;
        Instant firstTime = null;
        Instant lastTime = null;

        for (LnMarketsClient.IndexPoint p : dayPoints) {
            if (p == null || p.time() == null || p.index() == null) {
                continue;
            }
            BigDecimal v = p.index();
            if (firstTime == null || p.time().isBefore(firstTime)) {
                firstTime = p.time();
                open = v;
            }
            if (lastTime == null || p.time().isAfter(lastTime)) {
                lastTime = p.time();
                close = v;
            }
            if (high == null || v.compareTo(high) > 0) {
                high = v;
            }
            if (low == null || v.compareTo(low) < 0) {
                low = v;
            }
        }

        // The first valid point sets high, open, low and close together, so a non-empty result
        // never holds a null.
        return high == null
                ? Optional.empty()
                : Optional.of(new Ohlc(open, high, low, close));
    }
}
