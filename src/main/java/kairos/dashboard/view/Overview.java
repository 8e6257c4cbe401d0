package kairos.dashboard.view;

import java.time.LocalDate;

/**
 * The system at a glance: the latest stored daily close (both null when none is stored), the
 * number of daily rows and intra-day snapshots, and the number of open trades.
 */
public record Overview(LocalDate latestDate, Double latestClose, long dailyPrices, long snapshots,
                       long openTrades) {}
