-- Runs at every start (spring.sql.init.mode: always), so every statement is safe to repeat.

CREATE TABLE IF NOT EXISTS btc_daily_prices (
    date      DATE PRIMARY KEY,
    open_usd  NUMERIC,
    high_usd  NUMERIC,
    low_usd   NUMERIC,
    close_usd NUMERIC
);

CREATE TABLE IF NOT EXISTS btc_price_snapshots (
    id          BIGSERIAL PRIMARY KEY,
    price_usd   NUMERIC NOT NULL,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS activity_log (
    id          BIGSERIAL PRIMARY KEY,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    category    TEXT NOT NULL,
    success     BOOLEAN NOT NULL,
    key         TEXT NOT NULL,
    message     TEXT,
    detail      JSONB,
    error       TEXT
);

-- Written by other parts of the larger program; this one only reads them.
CREATE TABLE IF NOT EXISTS trades (
    id          BIGSERIAL PRIMARY KEY,
    side        TEXT NOT NULL,
    quantity    NUMERIC,
    entry_price NUMERIC,
    exit_price  NUMERIC,
    pnl         NUMERIC,
    opened_at   TIMESTAMPTZ NOT NULL DEFAULT now(),
    closed_at   TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS news_articles (
    id              BIGSERIAL PRIMARY KEY,
    published_at    TIMESTAMPTZ NOT NULL,
    source          TEXT,
    title           TEXT,
    sentiment_score NUMERIC
);

CREATE TABLE IF NOT EXISTS funding_rates (
    time TIMESTAMPTZ PRIMARY KEY,
    rate NUMERIC NOT NULL
);
