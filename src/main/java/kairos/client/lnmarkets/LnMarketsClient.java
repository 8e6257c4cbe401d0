package kairos.client.lnmarkets;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriBuilder;

/** HTTP client of LN Markets' public v3 API: the oracle's bitcoin index. */
@Component
public class LnMarketsClient {

    /** One oracle index point: the USD index of bitcoin at a time. */
    public record IndexPoint(Instant time, BigDecimal index) {}

    private final RestClient http;

    public LnMarketsClient(RestClient.Builder builder,
                           @Value("${kairos.lnmarkets.base-url:https://api.lnmarkets.com/v3}") String baseUrl) {
        this.http = builder.baseUrl(baseUrl).build();
    }

    /** The oracle's index points with {@code from <= time <= to}, in ascending time. */
    public List<IndexPoint> indexHistory(Instant from, Instant to) {
        // The oracle answers newest first; callers take each day's last point in list order.
        return Stream.of(index(uri -> uri.queryParam("from", from).queryParam("to", to).queryParam("limit", 1000)))
                .sorted(Comparator.comparing(IndexPoint::time, Comparator.nullsFirst(Comparator.naturalOrder())))
                .toList();
    }

    /** The current index: the oracle's newest point. */
    public BigDecimal price() {
        IndexPoint[] newest = index(uri -> uri.queryParam("limit", 1));
        if (newest.length == 0) {
            throw new IllegalStateException("LN Markets oracle returned no index point");
        }
        return newest[0].index();
    }

    private IndexPoint[] index(Function<UriBuilder, UriBuilder> query) {
        return http.get()
                .uri(uri -> query.apply(uri.path("/oracle/index")).build())
                .retrieve()
                .body(IndexPoint[].class);
    }
}
