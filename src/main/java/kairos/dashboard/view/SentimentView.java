package kairos.dashboard.view;

import java.time.OffsetDateTime;
import java.util.List;

/** The latest scored news articles and funding-rate points, newest first. */
public record SentimentView(List<Article> articles, List<FundingRate> funding) {

    /** One news article and its sentiment score. */
    public record Article(OffsetDateTime publishedAt, String source, String title, double sentimentScore) {}

    /** One funding-rate point. */
    public record FundingRate(OffsetDateTime time, double rate) {}
}
