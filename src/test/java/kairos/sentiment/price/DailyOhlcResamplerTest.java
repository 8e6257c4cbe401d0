/*
 * Pins down how DailyOhlcResampler treats one day's index points. Open and close follow the
 * earliest and latest times regardless of list order, and high and low come from every valid
 * value. Null points, and points missing a time or an index, are ignored, and an empty result
 * comes back when nothing valid remains.
 */
package kairos.sentiment.price;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import kairos.client.lnmarkets.LnMarketsClient.IndexPoint;

import org.junit.jupiter.api.Test;

class DailyOhlcResamplerTest {

    private final DailyOhlcResampler resampler = new DailyOhlcResampler();

    private static IndexPoint point(String time, String index) {
        return new IndexPoint(time == null ? null : Instant.parse(time), index == null ? null : new BigDecimal(index));
    }

    @Test
    void openAndCloseFollowTimeNotListOrderAndInvalidPointsAreSkipped() {
        // Arrays.asList, unlike List.of, accepts the null element. The valid points are 00:00 at
        // 100, 12:00 at 105, 18:00 at 98 and 23:00 at 103. That gives open 100, high 105, low 98
        // and close 103. The timeless 999 would otherwise be the high.
        List<IndexPoint> points = Arrays.asList(
                point("2026-12-01T12:00:00Z", "105"),
                null,
                point("2026-12-01T23:00:00Z", "103"),
                point("2026-12-01T00:00:00Z", "100"),
                point(null, "999"),
                point("2026-12-01T06:00:00Z", null),
                point("2026-12-01T18:00:00Z", "98"));
        assertThat(resampler.resample(points)).contains(new Ohlc(
                new BigDecimal("100"), new BigDecimal("105"), new BigDecimal("98"), new BigDecimal("103")));
    }

    @Test
    void noValidPointGivesNothing() {
        assertThat(resampler.resample(List.of())).isEmpty();
        assertThat(resampler.resample(Arrays.asList(null, point(null, "1"), point("2026-12-01T00:00:00Z", null))))
                .isEmpty();
    }
}
