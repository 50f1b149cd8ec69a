-- PMIAGENT library: the agent's configuration, install receipt, release ledger, collection plan
-- and plan revisions, with the columns the collector, NativeIdentitySeal and PMIUPDAgentConfig
-- read and write. Run once on a fresh system, e.g. db2 -f pmiagent.sql.
CREATE SCHEMA PMIAGENT;

-- The registered configuration, one row CFG_ID=1. Empty strings, not NULL, mean "not yet
-- claimed": CLAIM_TOKEN holds the one-time claim token until the claim is verified.
CREATE TABLE PMIAGENT.PMICFG (
  CFG_ID INTEGER NOT NULL PRIMARY KEY,
  REGION VARCHAR(2) NOT NULL,
  CLAIM_URL VARCHAR(256) NOT NULL,
  HEARTBEAT_URL VARCHAR(256) NOT NULL,
  CLAIM_TOKEN VARCHAR(128) NOT NULL DEFAULT '',
  LPAR_ID VARCHAR(128) NOT NULL DEFAULT '',
  MACHINE_SECRET VARCHAR(256) NOT NULL DEFAULT '',
  MACHINE_SECRET_VERSION INTEGER,
  AGENT_VERSION VARCHAR(16) NOT NULL,
  RUN_ENABLED CHAR(1) NOT NULL DEFAULT 'N',
  LAST_SUCCESS_AT TIMESTAMP,
  UPDATED_AT TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP
);

-- The install receipt, one row ID=1: the installed version and whether it is ready.
CREATE TABLE PMIAGENT.PMICINST (
  ID INTEGER NOT NULL PRIMARY KEY,
  INSTALL_ID VARCHAR(64) NOT NULL,
  "VERSION" VARCHAR(16) NOT NULL,
  READY CHAR(1) NOT NULL DEFAULT 'N'
);

-- The release ledger, one row ID=1: UNKNOWN until a signed release is committed.
CREATE TABLE PMIAGENT.PMIVERSION (
  ID INTEGER NOT NULL PRIMARY KEY,
  "VERSION" VARCHAR(16),
  RELEASE_ID VARCHAR(100),
  MANIFEST_SHA256 VARCHAR(64),
  INSTALLED_AT TIMESTAMP,
  STATUS VARCHAR(16) NOT NULL
);

-- The collection plan and the revision it runs.
CREATE TABLE PMIAGENT.PMIPLAN (
  PLAN_ID INTEGER NOT NULL PRIMARY KEY,
  "VERSION" INTEGER NOT NULL,
  ACTIVE_REVISION VARCHAR(36) NOT NULL,
  LAST_STATUS VARCHAR(32)
);

-- Plan revisions: the plan text (PACK), the collected packet and the SHA-256 of both.
CREATE TABLE PMIAGENT.PMIREVS (
  REVISION_ID VARCHAR(36) NOT NULL PRIMARY KEY,
  REVISION_SLOT INTEGER NOT NULL,
  "VERSION" INTEGER NOT NULL,
  PACK CLOB(64K) NOT NULL,
  PACKET VARCHAR(16000) NOT NULL,
  COLLECTED_AT TIMESTAMP NOT NULL,
  DIGEST VARCHAR(64) NOT NULL
);

-- The ledger row FreshBaselineState requires before it seeds a fresh installation.
INSERT INTO PMIAGENT.PMIVERSION (ID, STATUS) VALUES (1, 'UNKNOWN');
