/*
 * Tests the upgrade service that copies rule rows into t_tcvat_all_rule_config and its name table
 * t_tcvat_all_rule_config_l. Before each test the taxc database is reset and the rule tables are
 * seeded. Then beforeExecuteSqlWithResult is called and query results are compared as pipe-joined
 * strings. A repeated call must leave the same content, and a dropped rollout table must be
 * skipped while the income rules are still copied.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Example;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class RuleConfigSynUpgradeServiceTest {

    private final RuleConfigSynUpgradeService service = new RuleConfigSynUpgradeService();

    @BeforeEach
    void seed() {
        DB.reset("taxc");
        Example.seedRuleTables();
    }

    private static List<String> rows(String sql) {
        List<String> list = new ArrayList<>();
        // try-with-resources closes the DataSet. Each row becomes its values in query order, each
        // followed by "|", so a one-column row gives "11|".
        try (DataSet set = DB.queryDataSet("test", DBRoute.of("taxc"), sql)) {
            for (Row row : set) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < set.getFieldNames().length; i++) {
                    line.append(row.get(i)).append('|');
                }
                list.add(line.toString());
            }
        }
        return list;
    }

    @Test
    void copiesEachRuleOnceAndARunAgainGivesTheSameContent() {
        UpgradeResult first = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        assertTrue(first.isSuccess());
        // The log names the rollout step, which shows that the step ran.
        assertTrue(first.getLog().contains("synRolloutRuleToSbxConfig"));
        List<String> config = rows("select fid,fnumber,fruletype,forg,fenable,ftaxpayertype from t_tcvat_all_rule_config order by fid");
        assertEquals(List.of("11|INCOME-001|income|1|1|ybnsr|", "12|INCOME-002|income|1|1|ybnsr|",
                "21|TOIT-001|rollout|1|1|ybnsr|", "22|TOIT-002|rollout|1|1|ybnsr|"), config);
        List<String> names = rows("select fid,fname from t_tcvat_all_rule_config_l order by fid");
        assertEquals(List.of("11|Sales of goods|", "12|Services|", "21|Non-taxable use|", "22|Abnormal loss|"), names);

        // Calling the service again must leave both tables unchanged, with no rule copied twice.
        service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        assertEquals(config, rows("select fid,fnumber,fruletype,forg,fenable,ftaxpayertype from t_tcvat_all_rule_config order by fid"));
        assertEquals(names, rows("select fid,fname from t_tcvat_all_rule_config_l order by fid"));
    }

    @Test
    void skipsAMissingRuleTable() {
        // Without the rollout table the call still succeeds, the rollout step is missing from the
        // log, and only income rules 11 and 12 are copied.
        DB.execute(DBRoute.of("taxc"), "drop table t_tcvat_rule_rollout", null);
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        assertTrue(result.isSuccess());
        assertTrue(!result.getLog().contains("synRolloutRuleToSbxConfig"));
        assertEquals(List.of("11|", "12|"), rows("select fid from t_tcvat_all_rule_config order by fid"));
    }
}
