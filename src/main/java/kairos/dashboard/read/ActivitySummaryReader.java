/*
 * Builds an ActivitySummary from activity_log with a single grouped query. FILTER clauses count
 * successful and failed rows per category within the last window hours. read pairs the mapped rows
 * with the window it was given.
 */
package kairos.dashboard.read;

import kairos.dashboard.view.ActivitySummary;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Counts the {@code activity_log} outcomes of the last {@code window} hours, per category. */
@Repository
public class ActivitySummaryReader {

    /**
     * The cutoff comes from the database clock. A category with no row inside the window gets no
     * entry at all rather than zero counts.
     */
    private static final String SQL = """
            SELECT category,
                   count(*) FILTER (WHERE success) AS successes,
                   count(*) FILTER (WHERE NOT success) AS failures
            FROM activity_log
            WHERE recorded_at > now() - make_interval(hours => :window)
            GROUP BY category
            ORDER BY category ASC
            """;

    private final NamedParameterJdbcTemplate jdbc;

    public ActivitySummaryReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public ActivitySummary read(int window) {
        // Rows arrive sorted by category name, and the list keeps that order.
        return new ActivitySummary(window, jdbc.query(SQL, new MapSqlParameterSource("window", window),
                (rs, rowNum) -> new ActivitySummary.CategoryCount(
                        rs.getString("category"), rs.getLong("successes"), rs.getLong("failures"))));
    }
}
