/*
 * The host's part, for trying the module by hand: it creates the module's real plug-ins, tasks and
 * services, seeds the in-memory store with sample rows, fires what the host would fire and prints
 * what each job produced. Run: mvn -q compile exec:java -Dexec.args=JOB
 */
package example;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.upgradeservice.RuleConfigSynUpgradeService;

public class Example {

    static final Map<String, Runnable> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("upgrade", Example::upgrade);

        // the draft calculation task for a general taxpayer, a small-scale taxpayer and a general
        // taxpayer's summary filing
        JOBS.put("draft-ybnsr", DraftJobs::ybnsr);
        JOBS.put("draft-xgmnsr", DraftJobs::xgmnsr);
        JOBS.put("draft-hz", DraftJobs::hz);

        // the rule-setting tasks on the task pool
        JOBS.put("rule-setting", RuleSettingJobs::ruleSetting);

        // the draft detail forms and the partial prepayment rule form
        JOBS.put("deduction-input-details", FormJobsA::deductionInputDetails);
        JOBS.put("draft-amount-detail", FormJobsA::draftAmountDetail);
        JOBS.put("partial-perpay-rule", FormJobsA::partialPerpayRule);

        // the product item and roll-out rule forms, the prepay project pick list and rule form
        JOBS.put("product-rule", FormJobsB::productRule);
        JOBS.put("rollout-rule", FormJobsB::rolloutRule);
        JOBS.put("prepay-project-select", FormJobsB::prepayProjectSelect);
        JOBS.put("prepay-rule", FormJobsB::prepayRule);

        // the rule save and sharing plan operations
        JOBS.put("rule-save", OperationJobs::ruleSave);
        JOBS.put("sharing-plan", OperationJobs::sharingPlan);

        // the draft roll-out and declaration edit services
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

    /** Saves the bill of the open form, as the host's save does, and returns it. */
    public static DynamicObject save(FormView view) {
        DynamicObject bill = ((DataModel) view.getModel()).getDataEntity();
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Opens a copy of the stored bill for the organisation, as the rule list's copy does with the creating organisation. */
    public static FormView copy(DynamicObject bill, Object createorg) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(bill.getDynamicObjectType().getName());
        parameter.setPkId(bill.getPkValue());
        parameter.setCustomParam("createorg", createorg);
        return FormView.show(parameter);
    }

    /** Adds a row with these field/value pairs to the object's entry and returns it. */
    public static DynamicObject entryRow(DynamicObject object, String entry, Object... pairs) {
        DynamicObject row = object.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * Saves a data source of the table: its organisation field, its date field (or none) and the
     * fields a drill-down shows, each as "field=Caption".
     */
    public static DynamicObject dataSource(long id, String name, String orgField, String dateField, String... shown) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        source.set("id", id);
        source.set("name", name);
        Map<String, String> captions = new LinkedHashMap<>();
        for (String field : shown) {
            captions.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        Set<String> fields = new LinkedHashSet<>(captions.keySet());
        fields.add(orgField);
        if (dateField != null) {
            fields.add(dateField);
        }
        for (String field : fields) {
            entryRow(source, "entryentity", "fieldname", field, "bizsubname", captions.get(field), "isshow", captions.containsKey(field),
                    "orgstate", field.equals(orgField), "datastate", field.equals(dateField));
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
        return source;
    }

    /**
     * Saves an organisation with its tax main data: enabled or not, a taxpayer of the type
     * ("ybnsr", "xgmnsr") with the farm product deduction type.
     */
    public static DynamicObject taxMain(long id, String name, boolean enable, String taxpayertype, String farmdeducttype) {
        DynamicObject org = save("bos_org", "id", id, "name", name, "enable", enable);
        save("tctb_tax_main", "org", org, "status", "C", "enable", enable, "istaxpayer", true);
        DynamicObject zzs = BusinessDataServiceHelper.newDynamicObject("tctb_taxmain_zzs");
        zzs.set("org", id);
        zzs.set("enable", enable);
        entryRow(zzs, "categoryentryentity", "taxpayertype", taxpayertype, "farmdeducttype", farmdeducttype);
        SaveServiceHelper.save(new DynamicObject[]{zzs});
        return org;
    }

    /** A new enabled rule of the entity and organisation, its name also its number. */
    public static DynamicObject rule(String entity, String name, Object org) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity);
        rule.set("number", name);
        rule.set("name", name);
        rule.set("org", org);
        rule.set("enable", true);
        return rule;
    }

    /**
     * Adds a setting row to the rule's entry: business name "table.field", the source table, the
     * amount field (subname is the entry it sits in, or the table's name for a header field), data
     * type, direction and condition, all under names with the suffix.
     */
    public static DynamicObject setting(DynamicObject rule, String entry, String suffix, DynamicObject table, String subname,
                                        String field, String datatype, String conditionjson) {
        DynamicObject amountField = BusinessDataServiceHelper.newDynamicObject("tctb_datasource_field");
        amountField.set("id", table.getLong("id") * 10 + field.length());
        amountField.set("fieldname", field);
        amountField.set("fieldsubname", subname);
        DynamicObject setting = rule.getDynamicObjectCollection(entry).addNew();
        setting.set("invoiceentity".equals(entry) ? "invoicebizname" : "bizname" + suffix, table.getString("name") + "." + field);
        setting.set("table" + suffix, table);
        setting.set("amountfield" + suffix, amountField);
        setting.set("datatype" + suffix, datatype);
        setting.set("datadirection" + suffix, "positive");
        setting.set("absolute" + suffix, false);
        setting.set("invoiceentity".equals(entry) ? "invoiceconditionjson" : "conditionjson" + suffix, conditionjson);
        return setting;
    }

    /** Prints the title and each row as "field=value" of those fields that hold a value, a referenced object by its id. */
    public static void print(String title, Iterable<DynamicObject> rows, String... fields) {
        System.out.println(title + ":");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder(" ");
            for (String field : fields) {
                Object value = row.get(field);
                if (value == null) {
                    continue;
                }
                line.append(' ').append(field).append('=').append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof Date ? DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss") : value);
            }
            System.out.println(line);
        }
    }

    /** Prints the stored rows of the entity with these fields ("a,b,c"), in id order. */
    public static void printStored(String entity, String fields) {
        print(entity, QueryServiceHelper.query(entity, fields, null, "id"), fields.split(","));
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
