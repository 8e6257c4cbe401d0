package kairos.sentiment.price;

import java.math.BigDecimal;

/** One UTC day's bitcoin price range: {@code {open, high, low, close}} in USD. */
public record Ohlc(BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close) {}
