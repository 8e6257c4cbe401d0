package kairos.sentiment.price;

import java.math.BigDecimal;
import java.time.LocalDate;

/** One stored UTC day: {@code {open, high, low, close}} in USD, any of them possibly null. */
public record DailyOhlc(LocalDate date, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close) {}
