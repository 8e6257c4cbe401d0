package kairos.sentiment.price;

import java.math.BigDecimal;

/** One intra-day bitcoin price snapshot in USD. */
public record BtcPrice(BigDecimal priceUsd) {}
