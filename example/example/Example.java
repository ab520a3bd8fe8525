/*
 * The host's part, for trying the module by hand: it creates the module's real plug-ins, tasks and
 * services, seeds the in-memory store with sample rows, fires what the host would fire and prints
 * what each job produced. Run: mvn -q compile exec:java -Dexec.args=JOB
 */
package example;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.upgradeservice.RuleConfigSynUpgradeService;

public class Example {

    static final Map<String, Runnable> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("upgrade", Example::upgrade);

        // draft calculation jobs (issue 5)
        JOBS.put("draft-ybnsr", DraftJobs::ybnsr);
        JOBS.put("draft-xgmnsr", DraftJobs::xgmnsr);
        JOBS.put("draft-hz", DraftJobs::hz);

        // rule-setting jobs (issue 6)
        JOBS.put("rule-setting", RuleSettingJobs::ruleSetting);

        // form plug-in jobs, first part (issue 7)
        JOBS.put("deduction-input-details", FormJobsA::deductionInputDetails);
        JOBS.put("draft-amount-detail", FormJobsA::draftAmountDetail);
        JOBS.put("partial-perpay-rule", FormJobsA::partialPerpayRule);

        // form plug-in jobs, second part (issue 7)
        JOBS.put("product-rule", FormJobsB::productRule);
        JOBS.put("rollout-rule", FormJobsB::rolloutRule);
        JOBS.put("prepay-project-select", FormJobsB::prepayProjectSelect);
        JOBS.put("prepay-rule", FormJobsB::prepayRule);

        // operation jobs (issue 8)
        JOBS.put("rule-save", OperationJobs::ruleSave);
        JOBS.put("sharing-plan", OperationJobs::sharingPlan);

        // service jobs (issue 10)
        JOBS.put("rollout", ServiceJobs::rollout);
        JOBS.put("declare-edit", ServiceJobs::declareEdit);

    }

    public static void main(String[] args) {
        if (args.length == 0 || !JOBS.containsKey(args[0])) {
            System.out.println("jobs: " + String.join(", ", JOBS.keySet()));
            return;
        }
        JOBS.get(args[0]).run();
    }

    /** Saves a new object of the entity with these field/value pairs and returns it as saved. */
    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Seeds two rules in each of the income and roll-out tables, with their name rows. */
    public static void seedRuleTables() {
        DBRoute taxc = DBRoute.of("taxc");
        String rule = "insert into %s (fid,fnumber,fstatus,fenable,fruletype,forgid,fjzjt,ftaxpayertype) values (?,?,?,?,?,?,?,?)";
        String name = "insert into %s_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
        Object[][] rules = {
                {"t_tcvat_rule_income", 11L, "INCOME-001", "Sales of goods"},
                {"t_tcvat_rule_income", 12L, "INCOME-002", "Services"},
                {"t_tcvat_rule_rollout", 21L, "TOIT-001", "Non-taxable use"},
                {"t_tcvat_rule_rollout", 22L, "TOIT-002", "Abnormal loss"}};
        for (Object[] r : rules) {
            DB.execute(taxc, String.format(rule, r[0]), new Object[]{r[1], r[2], "C", "1", ((String) r[0]).substring(13), 1L, "0", "ybnsr"});
            DB.execute(taxc, String.format(name, r[0]), new Object[]{"n" + r[1], r[1], "zh_CN", r[3]});
        }
    }

    static void upgrade() {
        DB.reset("taxc");
        seedRuleTables();
        RuleConfigSynUpgradeService service = new RuleConfigSynUpgradeService();
        for (int run = 1; run <= 2; run++) {
            UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
            System.out.println("run " + run + ": success=" + result.isSuccess() + ", log: " + result.getLog());
            printTable("select fid,fnumber,fruletype,forg,fenable,fjzjt,ftaxpayertype,fgroupid from t_tcvat_all_rule_config order by fid");
            printTable("select fpkid,fid,flocaleid,fname from t_tcvat_all_rule_config_l order by fid");
        }
        DB.execute(DBRoute.of("taxc"), "drop table t_tcvat_rule_rollout", null);
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        System.out.println("without t_tcvat_rule_rollout: success=" + result.isSuccess() + ", log: " + result.getLog());
        printTable("select fid,fnumber from t_tcvat_all_rule_config order by fid");
    }

    static void printTable(String sql) {
        try (DataSet rows = DB.queryDataSet("Example", DBRoute.of("taxc"), sql)) {
            System.out.println("  " + String.join(" | ", rows.getFieldNames()));
            for (Row row : rows) {
                StringBuilder line = new StringBuilder("  ");
                for (int i = 0; i < rows.getFieldNames().length; i++) {
                    line.append(i == 0 ? "" : " | ").append(row.get(i));
                }
                System.out.println(line);
            }
        }
    }
}
