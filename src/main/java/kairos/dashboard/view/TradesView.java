package kairos.dashboard.view;

import java.time.OffsetDateTime;
import java.util.List;

/** The open trades and the most recently closed ones, newest first. */
public record TradesView(List<Trade> open, List<Trade> history) {

    /** One trade; its exit price, pnl and close time stay null while it is open. */
    public record Trade(long id, String side, Double quantity, Double entryPrice, Double exitPrice,
                        Double pnl, OffsetDateTime openedAt, OffsetDateTime closedAt) {}
}
