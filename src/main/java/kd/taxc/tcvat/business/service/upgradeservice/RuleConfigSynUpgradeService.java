/*
 * Rebuilds the combined VAT rule configuration table and its name table from the separate rule
 * tables of each kind during an upgrade step. The entry point runs before the upgrade's SQL file.
 * It truncates the target tables, then calls one private sync method for each source table that
 * exists, in a fixed order. Each sync method copies rows with INSERT ... SELECT, stamps a group id
 * on config rows whose fnumber contains a given substring, and copies localized names into the
 * name table. The methods share only the database tables and a StringBuilder log, which the entry
 * point returns in the UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * Holds no fields; all work goes through static DB and DBUtils calls against the taxc route.
 */
public class RuleConfigSynUpgradeService implements IUpgradeService {

    /**
     * Ignores all four arguments and runs the same rebuild whatever version or SQL file triggered
     * it. The result is marked successful up front and nothing later changes that flag. The log
     * gets a start line, one entry for each sync method that ran, and the elapsed milliseconds.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("RuleConfigSynUpgradeService update start");
        // Start time for the elapsed-milliseconds figure appended to the log at the end.
        long startTime = System.currentTimeMillis();

        // The target table gates everything: if it is absent, no table is truncated or filled and
        // only the start and completion lines are logged.
        boolean existsTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_all_rule_config");
        if (existsTable) {
            // Clearing the two config tables and the unbilled-income name table first makes the
            // rebuild repeatable. Every sync below appends with INSERT ... SELECT using the source
            // fid, so a second run without truncation would insert the same ids again.
            String clearTable = "truncate table t_tcvat_all_rule_config;";
            String clearTable_l = "truncate table t_tcvat_all_rule_config_l;";
            String clearTable_2 = "truncate table t_tcvat_rule_wkpsr_l;";
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            DBUtils.execute(clearTable_2);

            // Each source table is checked separately, so a missing one just skips its sync. Call
            // order matters because each group-id UPDATE scans the whole config table by fnumber
            // substring. It therefore also touches rows copied by earlier syncs whose numbers
            // contain that substring, and the later update wins.
            boolean existsIncomeTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_income");
            if (existsIncomeTable) {
                //同步收入规则到规则配置表
                synIncomeRuleToSbxConfig(message);
            }
            boolean existsRolloutTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_rollout");
            if (existsRolloutTable) {
                //同步转出规则到规则配置表
                synRolloutRuleToSbxConfig(message);
            }
            boolean existsDeductTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduct");
            if (existsDeductTable) {
                //同步抵扣规则到规则配置表
                synDeductRuleToSbxConfig(message);
            }
            boolean existsDiffTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_diff");
            if (existsDiffTable) {
                //同步差额规则到规则配置表
                synDiffRuleToSbxConfig(message);
            }
            boolean existsPerpreTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_perpre");
            if (existsPerpreTable) {
                //同步预缴产品规则到规则配置表
                synPerpreRuleToSbxConfig(message);
            }
            boolean existsDeductionTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduction");
            if (existsDeductionTable) {
                //同步减免税规则到规则配置表
                synDeductionRuleToSbxConfig(message);
            }
            boolean existsMdtsTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_mdts");
            if (existsMdtsTable) {
                //同步免抵退税规则到规则配置表
                synMdtsRuleToSbxConfig(message);
            }
            boolean existsPerpayTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_prepay");
            if (existsPerpayTable) {
                //同步预缴规则到规则配置表
                synPerpayRuleToSbxConfig(message);
            }
            boolean existsApportionTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_apportion");
            if (existsApportionTable) {
                //同步分摊规则到规则配置表
                synApportionRuleToSbxConfig(message);
            }
            // The unbilled-income sync also reads t_tcvat_rule_income_l, which is not checked
            // here, so that table must exist for this call to run.
            boolean existsWkpsrTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_wkpsr");
            if (existsWkpsrTable) {
                //同步未开票收入规则到规则配置表
                synWkpsrRuleToSbxConfig(message);
            }
            boolean existsProductRuleTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_ncp_product_rule");
            if (existsProductRuleTable) {
                //同步农产品产品核定规则到规则配置表
                synProductRuleToSbxConfig(message);
            }
            boolean existsNcpTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_ncp_rule");
            if (existsNcpTable) {
                //同步农产品核定规则到规则配置表
                synNcpRuleToSbxConfig(message);
            }
            boolean existsRefundTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_refund");
            if (existsRefundTable) {
                //同步留抵退税规则到规则配置表
                synRefundRuleToSbxConfig(message);
            }
            boolean existIncprojRuleTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_incproj");
            if (existIncprojRuleTable) {
                //同步收入项目规则到规则配置表
                synIncprojRuleToSbxConfig(message);
            }
            boolean exitsOutProjRuleTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_outproj");
            if (exitsOutProjRuleTable) {
                synOutprojRuleToSbxConfig(message);
            }
        }
        // Sync messages are appended back to back with no separator between them, so they form one
        // continuous line between the start and completion lines.
        message.append("\nRuleConfigSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        result.setLog(message.toString());
        return result;
    }

    /**
     * Copies every income rule row, mapping the source forgid to the target forg and carrying the
     * tax-item and tax-rate ids. fissystem is not in the column list, so the UPDATE below sets it
     * to '0'.
     */
    private void synIncomeRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,ftaxationid,ftaxrateid,fjzjt,ftaxpayertype) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,frulepurpose,fruletype,forgid,ftaxationid,ftaxrateid,fjzjt,ftaxpayertype " +
                "from t_tcvat_rule_income;";
        // Source fids are reused as config fids, which keeps the config rows and the name rows
        // copied below joinable by fid.
        DBUtils.execute(ruleUpdateSql);

        // Only rows whose fnumber contains INCOME get this group id and fissystem '0'; an income
        // row without that substring keeps no group id. A number such as INCOME-001 matches, and
        // so would a row from any other source already in the table with INCOME in its number.
        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870263476069751808 , fissystem = '0' where fnumber like '%INCOME%';";
        DBUtils.execute(updateGroupIdSql);
        // Names are copied with their own fpkid and fid, so each name row points at the config row
        // with the same fid inserted above.
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_income_l;";
        DBUtils.execute(updateName);
        message.append("synIncomeRuleToSbxConfig update sucess");
    }

    /**
     * Same three-step copy for rollout rules, adding frollouttype; rows whose number contains TOIT
     * get the group id and fissystem '0'.
     */
    private void synRolloutRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,fjzjt,ftaxpayertype,frollouttype) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,frulepurpose,fruletype,forgid,fjzjt,ftaxpayertype,frollouttype " +
                "from t_tcvat_rule_rollout;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870265525532515328 , fissystem = '0' where fnumber like '%TOIT%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_rollout_l;";
        DBUtils.execute(updateName);
        message.append("synRolloutRuleToSbxConfig update sucess");
    }

    /**
     * Deduct rules carry their own fissystem value in the INSERT, so the group-id UPDATE below
     * leaves fissystem as copied.
     */
    private void synDeductRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,fjzjt,ftaxpayertype,fdeducttype,fissystem) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose," +
                "fruletype,forgid,fjzjt,ftaxpayertype,fdeducttype,fissystem " +
                "from t_tcvat_rule_deduct;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870264820906220544 where fnumber like '%INPUT%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_deduct_l;";
        DBUtils.execute(updateName);
        message.append("synDeductRuleToSbxConfig update sucess");
    }

    /**
     * Diff rules add fdifftype. fissystem is not in the source column list, so it is set to '0'
     * together with the group id on rows whose number contains DIFF.
     */
    private void synDiffRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,ftaxpayertype,fdifftype,fjzjt) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose," +
                "fruletype,forgid,ftaxpayertype,fdifftype,fjzjt " +
                "from t_tcvat_rule_diff;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870264280101051392 , fissystem = '0' where fnumber like '%DIFF%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_diff_l;";
        DBUtils.execute(updateName);
        message.append("synDiffRuleToSbxConfig update sucess");
    }

    /**
     * Perpre rules copy fperpreproduct and their own fissystem, so the update below sets only the
     * group id.
     */
    private void synPerpreRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,ftaxpayertype,fperpreproduct,fissystem) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose," +
                "fruletype,forgid,ftaxpayertype,fperpreproduct,fissystem " +
                "from t_tcvat_rule_perpre;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870265821113505792 where fnumber like '%PERPRE%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_perpre_l;";
        DBUtils.execute(updateName);
        message.append("synPerpreRuleToSbxConfig update sucess");
    }

    /**
     * Deduction rules add freductiontype; rows whose number contains RELIEFS get the group id and
     * fissystem '0'.
     */
    private void synDeductionRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,ftaxpayertype,freductiontype) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose," +
                "fruletype,forgid,ftaxpayertype,freductiontype " +
                "from t_tcvat_rule_deduction;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870266078643771392 , fissystem = '0' where fnumber like '%RELIEFS%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_deduction_l;";
        DBUtils.execute(updateName);
        message.append("synDeductionRuleToSbxConfig update sucess");
    }

    /**
     * Mdts rules add fmdtype and copy fissystem. Grouping matches the mixed-case substring
     * ExportRefund, so whether other casings match depends on the database's LIKE collation.
     */
    private void synMdtsRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "frulepurpose,fruletype,forg,ftaxpayertype,fmdtype,fissystem) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime," +
                "fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxpayertype,fmdtype,fissystem " +
                "from t_tcvat_rule_mdts;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1870266309020112896  where fnumber like '%ExportRefund%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_mdts_l;";
        DBUtils.execute(updateName);
        message.append("synMdtsRuleToSbxConfig update sucess");
    }

    /**
     * Prepay rules have no frulepurpose in the column list, so this insert does not set that
     * target column. They add fprepayproject and ftaxrateid.
     */
    private void synPerpayRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,ftaxpayertype,fprepayproject,ftaxrateid) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forgid,ftaxpayertype,fprepayproject,ftaxrateid " +
                "from t_tcvat_rule_prepay;";
        DBUtils.execute(ruleUpdateSql);

        // The pattern needs a hyphen on both sides of PRE, so a number like RULE-PERPRE-1 does not
        // match it. That row keeps the group id from the PERPRE update, which ran earlier.
        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1889922790833095680  where fnumber like '%-PRE-%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_prepay_l;";
        DBUtils.execute(updateName);
        message.append("synPerpayRuleToSbxConfig update sucess");
    }

    /**
     * Apportion rules copy fwfhfzclx and no frulepurpose; grouping and fissystem '0' apply to
     * numbers containing Prorate.
     */
    private void synApportionRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,ftaxpayertype,fwfhfzclx) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,fruletype,forgid,ftaxpayertype,fwfhfzclx " +
                "from t_tcvat_rule_apportion;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1890543755803520000 , fissystem = '0' where fnumber like '%Prorate%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_apportion_l;";
        DBUtils.execute(updateName);
        message.append("synApportionRuleToSbxConfig update sucess");
    }

    /**
     * Unbilled-income rules hold in frulename the fid of an income rule, read here as a long.
     * Their localized names are therefore borrowed from the income name table and re-keyed before
     * the config rows are built.
     */
    private void synWkpsrRuleToSbxConfig(StringBuilder message) {
        //同步未开票收入规则名称
        String sql = "select fid,frulename from t_tcvat_rule_wkpsr";
        // The id pairs are read before any writes. An empty result returns early, so this kind
        // produces no config rows, no names and no log message.
        DataSet data = DB.queryDataSet("RuleConfigSynUpgradeService", DBRoute.of("taxc"),sql);
        if(data.isEmpty()){
            return;
        }
        // Copies the name rows of each referenced income rule, one per locale row, and appends '1'
        // to fpkid to form a new key; fid still holds the income rule id at this point. Example:
        // an income name row with fpkid 7 and fid 100 is inserted with fpkid 71 and fid 100.
        String ruleNameUpdateSql = "insert into t_tcvat_rule_wkpsr_l(fpkid, fid, flocaleid, fname) select concat(fpkid,'1'), fid, flocaleid, fname from t_tcvat_rule_income_l where fid in (select frulename from t_tcvat_rule_wkpsr);";
        DBUtils.execute(ruleNameUpdateSql);

        // Each pair is (wkpsr fid, referenced income fid), matching the SET and WHERE placeholders
        // in that order.
        ArrayList<Object[]> paramList = new ArrayList<>();
        while (data.hasNext()){
            Row row = data.next();
            paramList.add(new Object[]{row.getLong("FID"),row.getLong("FRULENAME")});
        }
        // Re-keys the copied names from the income fid to the wkpsr fid. Example: for a wkpsr row
        // with fid 500 and frulename 100, the rows inserted above with fid 100 become fid 500. If
        // two wkpsr rows reference the same income rule, the first update moves all those rows and
        // the second finds none left to change.
        DBUtils.executeBatch("update t_tcvat_rule_wkpsr_l set  fid = ? where fid =?;",paramList);
        // The config insert copies frulename unchanged, so the config row still holds the
        // referenced income rule id while its own fid is the wkpsr fid.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,ftaxpayertype,frulename) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,fruletype,forgid,ftaxpayertype,frulename " +
                "from t_tcvat_rule_wkpsr;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1890632930188217344 , fissystem = '0' where fnumber like '%UNINRE%';";
        DBUtils.execute(updateGroupIdSql);
        // Reads the re-keyed name table, so the names land under the wkpsr fids inserted just
        // above.
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_wkpsr_l;";
        DBUtils.execute(updateName);
        message.append("synWkpsrRuleToSbxConfig update sucess");
    }

    /**
     * Product rules come from the ncp product table and copy fcpmc and fissystem; the group id
     * goes to numbers containing RULE-FP.
     */
    private void synProductRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,frulepurpose,fcpmc,fissystem) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,fruletype,forgid,frulepurpose,fcpmc,fissystem " +
                "from t_tcvat_ncp_product_rule;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1891260790015877120  where fnumber like '%RULE-FP%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_ncp_product_rule_l;";
        DBUtils.execute(updateName);
        message.append("synProductRuleToSbxConfig update sucess");
    }

    /**
     * Ncp rules copy fhyncp, fylfl and fissystem; the RULE-AP substring selects the rows that get
     * this group id.
     */
    private void synNcpRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,frulepurpose,fhyncp,fylfl,fissystem) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forgid,frulepurpose,fhyncp,fylfl,fissystem " +
                "from t_tcvat_ncp_rule;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1891260951278477312  where fnumber like '%RULE-AP%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_ncp_rule_l;";
        DBUtils.execute(updateName);
        message.append("synNcpRuleToSbxConfig update sucess");
    }

    /**
     * Refund rules copy frefundtype and fissystem; grouping matches numbers containing LDTS.
     */
    private void synRefundRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,frulepurpose,fissystem,frefundtype) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forgid,frulepurpose,fissystem,frefundtype " +
                "from t_tcvat_rule_refund;";
        DBUtils.execute(ruleUpdateSql);

        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1891379881984783360  where fnumber like '%LDTS%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_refund_l;";
        DBUtils.execute(updateName);
        message.append("synRefundRuleToSbxConfig update sucess");
    }

    /**
     * Incproj rules copy fsign and fissystem, with no taxpayer type or purpose columns.
     */
    private void synIncprojRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,fissystem,fsign) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forgid,fissystem,fsign " +
                "from t_tcvat_rule_incproj;";
        DBUtils.execute(ruleUpdateSql);

        // Grouping keys on lowercase refund in fnumber. Because this runs after the mdts sync, any
        // row that matches this pattern under the database's collation takes this group id last.
        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1891408507782290432  where fnumber like '%refund%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_incproj_l;";
        DBUtils.execute(updateName);
        message.append("synIncprojRuleToSbxConfig update sucess");
    }

    /**
     * Outproj rules select forg straight from the source table, along with fsign and fissystem,
     * and are copied the same way as the incproj rules.
     */
    private void synOutprojRuleToSbxConfig(StringBuilder message) {
        String ruleUpdateSql = " insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,fissystem,fsign) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid," +
                "fruletype,forg,fissystem,fsign " +
                "from t_tcvat_rule_outproj;";
        DBUtils.execute(ruleUpdateSql);

        // Rows whose number contains JZJTXX get this group id. This is the last update in the
        // sequence, so it overrides any earlier group id on matching rows.
        String updateGroupIdSql = "update t_tcvat_all_rule_config set fgroupid = 1891408824250915840  where fnumber like '%JZJTXX%';";
        DBUtils.execute(updateGroupIdSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_outproj_l;";
        DBUtils.execute(updateName);
        message.append("synOutprojRuleToSbxConfig update sucess");
    }

}
