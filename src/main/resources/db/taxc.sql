-- Schema of the taxc route, loaded by the DB stand-in (in-memory H2) on the route's first use.
-- The tables that raw SQL names: the combined rule configuration table rebuilt by
-- RuleConfigSynUpgradeService, the rule tables it copies from, and their _l name tables.
-- Only the columns that SQL reads and writes.

-- Combined rule configuration, one row per rule of any kind.
CREATE TABLE IF NOT EXISTS t_tcvat_all_rule_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forg BIGINT,
    ftaxationid BIGINT,
    ftaxrateid BIGINT,
    fjzjt VARCHAR(50),
    ftaxpayertype VARCHAR(50),
    frollouttype BIGINT,
    fdeducttype BIGINT,
    fissystem CHAR(1),
    fdifftype BIGINT,
    fperpreproduct BIGINT,
    freductiontype VARCHAR(50),
    fmdtype VARCHAR(50),
    fprepayproject BIGINT,
    fwfhfzclx VARCHAR(50),
    frulename BIGINT,
    fcpmc BIGINT,
    fhyncp VARCHAR(100),
    fylfl VARCHAR(50),
    frefundtype VARCHAR(50),
    fsign VARCHAR(50),
    fgroupid BIGINT
);

-- Localized names of the combined rule configuration (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_all_rule_config_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Income rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_income (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxationid BIGINT,
    ftaxrateid BIGINT,
    fjzjt VARCHAR(50),
    ftaxpayertype VARCHAR(50)
);

-- Localized names of income rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_income_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Rollout rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_rollout (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    fjzjt VARCHAR(50),
    ftaxpayertype VARCHAR(50),
    frollouttype BIGINT
);

-- Localized names of rollout rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_rollout_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Deduct rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_deduct (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    fjzjt VARCHAR(50),
    ftaxpayertype VARCHAR(50),
    fdeducttype BIGINT,
    fissystem CHAR(1)
);

-- Localized names of deduct rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_deduct_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Diff rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_diff (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    fdifftype BIGINT,
    fjzjt VARCHAR(50)
);

-- Localized names of diff rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_diff_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Perpre rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_perpre (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    fperpreproduct BIGINT,
    fissystem CHAR(1)
);

-- Localized names of perpre rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_perpre_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Tax reduction rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_deduction (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    freductiontype VARCHAR(50)
);

-- Localized names of tax reduction rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_deduction_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Mdts (export refund) rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_mdts (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    frulepurpose VARCHAR(50),
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    fmdtype VARCHAR(50),
    fissystem CHAR(1)
);

-- Localized names of mdts (export refund) rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_mdts_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Prepay rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_prepay (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    fprepayproject BIGINT,
    ftaxrateid BIGINT
);

-- Localized names of prepay rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_prepay_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Apportion rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_apportion (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    fwfhfzclx VARCHAR(50)
);

-- Localized names of apportion rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_apportion_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Unbilled-income rules; frulename holds the fid of an income rule.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_wkpsr (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    ftaxpayertype VARCHAR(50),
    frulename BIGINT
);

-- Localized names of unbilled-income rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_wkpsr_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Agricultural product rules by product.
CREATE TABLE IF NOT EXISTS t_tcvat_ncp_product_rule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    frulepurpose VARCHAR(50),
    fcpmc BIGINT,
    fissystem CHAR(1)
);

-- Localized names of agricultural product rules by product (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_ncp_product_rule_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Agricultural product rules.
CREATE TABLE IF NOT EXISTS t_tcvat_ncp_rule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    frulepurpose VARCHAR(50),
    fhyncp VARCHAR(100),
    fylfl VARCHAR(50),
    fissystem CHAR(1)
);

-- Localized names of agricultural product rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_ncp_rule_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Refund rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_refund (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    frulepurpose VARCHAR(50),
    fissystem CHAR(1),
    frefundtype VARCHAR(50)
);

-- Localized names of refund rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_refund_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Income project rules.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_incproj (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forgid BIGINT,
    fissystem CHAR(1),
    fsign VARCHAR(50)
);

-- Localized names of income project rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_incproj_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Outgoing project rules; the org column is forg here.
CREATE TABLE IF NOT EXISTS t_tcvat_rule_outproj (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT,
    fruletype VARCHAR(50),
    forg BIGINT,
    fissystem CHAR(1),
    fsign VARCHAR(50)
);

-- Localized names of outgoing project rules (fpkid is text: the upgrade appends '1' to it).
CREATE TABLE IF NOT EXISTS t_tcvat_rule_outproj_l (
    fpkid VARCHAR(40) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);
