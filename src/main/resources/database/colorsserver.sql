-- Historical database of the colors server: bus demands received from the controllers.
-- activation: activation time in milliseconds; value: the demand as JSON.
CREATE TABLE IF NOT EXISTS SPTP_DEMANDS
(
    activation BIGINT NOT NULL,
    value TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS SPTP_DEMANDS_ACTIVATION ON SPTP_DEMANDS (activation);
