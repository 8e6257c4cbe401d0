package kairos.dashboard.view;

import java.util.List;

/**
 * Activity counts over the last {@code windowHours} hours: successes and failures per category,
 * categories in name order.
 */
public record ActivitySummary(int windowHours, List<CategoryCount> categories) {

    /** One category's outcomes within the window. */
    public record CategoryCount(String category, long successes, long failures) {}
}
