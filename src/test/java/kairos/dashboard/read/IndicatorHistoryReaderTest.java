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

    /** 200 closes ending today: 100, 102, 101, 103, 102, ... (changes +2, -1 alternating). */
    private static List<IndicatorPoint> readAlternatingSeries(int days) {
        List<DatedClose> closes = new ArrayList<>();
        double close = 100;
        for (int i = 0; i < 200; i++) {
            closes.add(new DatedClose(LocalDate.now().minusDays(199 - i), close));
            close += i % 2 == 0 ? 2 : -1;
        }
        PriceRepository repository = mock(PriceRepository.class);
        when(repository.datedClosesAscending()).thenReturn(closes);
        return new IndicatorHistoryReader(repository).read(days);
    }

    @Test
    void rsiSeedsWithPlainMeansThenSmoothsWilderStyle() {
        List<IndicatorPoint> points = readAlternatingSeries(800);
        assertThat(points).hasSize(200);
        assertThat(points.get(13).rsi14()).isNull();
        // First 14 changes: seven gains of 2, seven losses of 1, so RS = 1 / 0.5.
        assertThat(points.get(14).rsi14()).isCloseTo(100 - 100 / 3.0, within(1e-9));
        // Then a gain of 2: gain (1 * 13 + 2) / 14, loss (0.5 * 13) / 14.
        assertThat(points.get(15).rsi14()).isCloseTo(100 - 100 / (1 + 15 / 6.5), within(1e-9));
    }

    @Test
    void movingAveragesStartWhenTheirWindowIsFull() {
        List<IndicatorPoint> points = readAlternatingSeries(800);
        assertThat(points.get(48).sma50()).isNull();
        // Closes 0..49 are 25 pairs (100 + k, 102 + k) for k = 0..24: mean 101 + 12.
        assertThat(points.get(49).sma50()).isCloseTo(113.0, within(1e-9));
        assertThat(points.get(198).sma200()).isNull();
        assertThat(points.get(199).sma200()).isCloseTo(150.5, within(1e-9));
    }
}
