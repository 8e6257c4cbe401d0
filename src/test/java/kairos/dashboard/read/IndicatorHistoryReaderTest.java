/*
 * Checks IndicatorHistoryReader's RSI arithmetic without a database. A mocked PriceRepository
 * returns a hand-built close series, and the 14th and 15th values are compared with figures worked
 * by hand.
 */
package kairos.dashboard.read;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kairos.dashboard.view.IndicatorPoint;
import kairos.sentiment.price.DatedClose;
import kairos.sentiment.price.PriceRepository;

import org.junit.jupiter.api.Test;

class IndicatorHistoryReaderTest {

    @Test
    void rsiSeedsWithPlainMeansThenSmoothsWilderStyle() {
        // 16 closes ending today, changing +2, -1, +2, -1, ...
        List<DatedClose> closes = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // i / 2 is integer division, so the closes run 100, 102, 101, 103, 102, and so on. Odd
            // steps add 2 and even steps subtract 1.
            closes.add(new DatedClose(LocalDate.now().minusDays(15 - i), 100 + i / 2 * 1.0 + i % 2 * 2));
        }
        PriceRepository repository = mock(PriceRepository.class);
        when(repository.datedClosesAscending()).thenReturn(closes);

        // 800 days reaches back past all 16 closes, so each point's index equals its close's
        // index. get(14) is therefore the first point with an RSI.
        List<IndicatorPoint> points = new IndicatorHistoryReader(repository).read(800);

        assertThat(points.get(13).rsi14()).isNull();
        // First 14 changes: seven gains of 2, seven losses of 1, so RS = 1 / 0.5.
        assertThat(points.get(14).rsi14()).isCloseTo(100 - 100 / 3.0, within(1e-9));
        // Then a gain of 2: gain (1 * 13 + 2) / 14, loss (0.5 * 13) / 14.
        assertThat(points.get(15).rsi14()).isCloseTo(100 - 100 / (1 + 15 / 6.5), within(1e-9));
    }
}
