package kairos.dashboard.view;

import java.time.LocalDate;

/**
 * One daily OHLC row: a date and its open/high/low/close (USD).
 */
public record DailyPricePoint(LocalDate date, Double open, Double high, Double low, Double close) {}
