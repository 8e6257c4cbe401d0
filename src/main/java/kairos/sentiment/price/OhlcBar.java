package kairos.sentiment.price;

/** One bar's {@code {high, low, close}} in USD. */
public record OhlcBar(double high, double low, double close) {}
