package kairos.sentiment.price;

import java.time.LocalDate;

/** One UTC day's close in USD. */
public record DatedClose(LocalDate date, double close) {}
