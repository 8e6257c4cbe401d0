/*
 * Writes one activity_log row per outcome through insert, which binds every column by name.
 * logSuccess serialises its detail map with Jackson and leaves error null. logFailure passes an
 * error string and leaves detail null. The detail text is cast to jsonb inside the SQL, so the
 * database parses it.
 */
package kairos.trace;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/** Records each activity outcome as one row of {@code activity_log}. */
@Component
public class ActivityLogger {

    private final NamedParameterJdbcTemplate jdbc;
    private final ObjectMapper objectMapper;

    public ActivityLogger(NamedParameterJdbcTemplate jdbc, ObjectMapper objectMapper) {
        this.jdbc = jdbc;
        this.objectMapper = objectMapper;
    }

    /** Log a success with its detail map, stored as JSON. */
    public void logSuccess(ActivityCategory category, String key, String message, Map<String, Object> detail) {
        // Jackson's checked exception is rethrown unchecked, so callers need not declare it. A map
        // that cannot be written fails before any row is inserted.
        try {
            insert(category, true, key, message, objectMapper.writeValueAsString(detail), null);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Activity detail is not writable as JSON", e);
        }
    }

    /** Log a failure with its error text. */
    public void logFailure(ActivityCategory category, String key, String message, String error) {
        insert(category, false, key, message, null, error);
    }

    private void insert(ActivityCategory category, boolean success, String key, String message,
                        String detailJson, String error) {
        // category.name() stores the enum constant's name, which is the value
        // ActivitySummaryReader groups and sorts by.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("category", category.name())
                .addValue("success", success)
                .addValue("key", key)
                .addValue("message", message)
                .addValue("detail", detailJson)
                .addValue("error", error);
        // The detail arrives as text, and CAST makes the database parse it as jsonb. A null detail
        // casts to a null jsonb, which is how failure rows are stored.
        jdbc.update(
                """
                INSERT INTO activity_log (category, success, key, message, detail, error)
                VALUES (:category, :success, :key, :message, CAST(:detail AS jsonb), :error)
                """,
                params);
    }
}
