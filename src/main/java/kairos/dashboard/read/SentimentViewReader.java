/*
 * Fills a SentimentView from two separate LIMIT queries, one over news_articles and one over
 * funding_rates. Each is ordered newest first and capped by its own caller-supplied count. The two
 * lists come from independent statements, so neither limit affects the other.
 */
package kairos.dashboard.read;

import java.time.OffsetDateTime;

import kairos.dashboard.view.SentimentView;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Reads the latest scored news articles and funding-rate points, newest first. */
@Repository
public class SentimentViewReader {

    /**
     * Rows with a null score are dropped before LIMIT applies. Asking for 1 therefore returns the
     * newest scored article even when a newer unscored one exists.
     */
    private static final String ARTICLES_SQL = """
            SELECT published_at, source, title, sentiment_score FROM news_articles
            WHERE sentiment_score IS NOT NULL
            ORDER BY published_at DESC LIMIT :articles
            """;

    private static final String FUNDING_SQL = "SELECT time, rate FROM funding_rates ORDER BY time DESC LIMIT :funding";

    private final NamedParameterJdbcTemplate jdbc;

    public SentimentViewReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The named parameters carry the two limits into their own queries. getDouble is safe for the
     * score here because the WHERE clause has already excluded null scores.
     */
    public SentimentView read(int articles, int funding) {
        return new SentimentView(
                jdbc.query(ARTICLES_SQL, new MapSqlParameterSource("articles", articles),
                        (rs, rowNum) -> new SentimentView.Article(
                                rs.getObject("published_at", OffsetDateTime.class), rs.getString("source"),
                                rs.getString("title"), rs.getDouble("sentiment_score"))),
                jdbc.query(FUNDING_SQL, new MapSqlParameterSource("funding", funding),
                        (rs, rowNum) -> new SentimentView.FundingRate(
                                rs.getObject("time", OffsetDateTime.class), rs.getDouble("rate"))));
    }
}
