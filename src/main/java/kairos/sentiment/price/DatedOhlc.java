package kairos.sentiment.price;

import java.time.LocalDate;

/** One UTC day's {@code {high, low, close}} in USD. */
public record DatedOhlc(LocalDate date, double high, double low, double close) {}
