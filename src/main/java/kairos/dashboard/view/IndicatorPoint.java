package kairos.dashboard.view;

import java.time.LocalDate;

/**
 * One daily close with its 50- and 200-day simple moving averages and 14-day RSI; each indicator
 * is null until its window is full.
 */
public record IndicatorPoint(LocalDate date, double close, Double sma50, Double sma200, Double rsi14) {}
