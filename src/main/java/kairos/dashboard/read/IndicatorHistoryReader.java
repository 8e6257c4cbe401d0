package kairos.dashboard.read;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kairos.dashboard.view.IndicatorPoint;
import kairos.sentiment.price.DatedClose;
import kairos.sentiment.price.PriceRepository;

import org.springframework.stereotype.Repository;

/**
 * Computes the 50- and 200-day simple moving averages and the 14-day RSI (Wilder's smoothing) over
 * the whole stored close series, and returns the points dated within the last {@code days} days,
 * oldest first.
 */
@Repository
public class IndicatorHistoryReader {

    private static final int RSI_PERIOD = 14;

    private final PriceRepository priceRepository;

    public IndicatorHistoryReader(PriceRepository priceRepository) {
        this.priceRepository = priceRepository;
    }

    public List<IndicatorPoint> read(int days) {
        List<DatedClose> closes = priceRepository.datedClosesAscending();
        // PriceHistoryReader's cutoff: only dates after today minus days.
        LocalDate cutoff = LocalDate.now().minusDays(days);
        List<IndicatorPoint> points = new ArrayList<>();
        double avgGain = 0;
        double avgLoss = 0;
        for (int i = 0; i < closes.size(); i++) {
            Double rsi = null;
            if (i > 0) {
                double change = closes.get(i).close() - closes.get(i - 1).close();
                avgGain = wilder(avgGain, Math.max(change, 0), i);
                avgLoss = wilder(avgLoss, Math.max(-change, 0), i);
                if (i >= RSI_PERIOD) {
                    rsi = avgLoss == 0 ? 100.0 : 100 - 100 / (1 + avgGain / avgLoss);
                }
            }
            if (closes.get(i).date().isAfter(cutoff)) {
                points.add(new IndicatorPoint(closes.get(i).date(), closes.get(i).close(),
                        sma(closes, i, 50), sma(closes, i, 200), rsi));
            }
        }
        return points;
    }

    /** Change {@code i} into its running average: the first 14 seed a plain mean, later ones are Wilder-smoothed. */
    private static double wilder(double average, double value, int i) {
        return i <= RSI_PERIOD ? average + value / RSI_PERIOD : (average * (RSI_PERIOD - 1) + value) / RSI_PERIOD;
    }

    /** The mean of the {@code period} closes ending at {@code end}; null until that many exist. */
    private static Double sma(List<DatedClose> closes, int end, int period) {
        if (end + 1 < period) {
            return null;
        }
        double sum = 0;
        for (int i = end + 1 - period; i <= end; i++) {
            sum += closes.get(i).close();
        }
        return sum / period;
    }
}
