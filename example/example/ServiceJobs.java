/*
 * The host's part for the draft and declaration services: seeds the draft rows they
 * read, calls them as the draft forms would and prints what they saved or returned.
 */
package example;

import static example.Example.printStored;
import static example.Example.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.declare.TaxDeclareEditService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

/**
 * Static demo jobs that set up rows, call the tax services and print the results. rollout and
 * declareEdit each call DataStore.clear() before seeding, so each one starts only from the rows it
 * seeds itself.
 */
public class ServiceJobs {

    /**
     * The roll-out summary draft entity. editParams passes it as both updateDraft and drafttype,
     * and editRollOut loads the edited row from it by id.
     */
    static final String ROLL_OUT = "tcvat_roll_out_summary";

    /** The custom parameters of organisation 1's April 2024 declaration draft. */
    public static Map<String, Object> params() {
        // A new map is built on every call, so editParams can add its keys without changing the
        // map any other caller holds.
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "1");
        params.put("draftpurpose", "nssb");
        params.put("taxPayerType", "zzsybnsr");
        params.put("skssqq", "2024-04-01");
        params.put("skssqz", "2024-04-30");
        return params;
    }

    /**
     * Two current-period deduction types, April's income ledger (300 of 1200 sales are immediate
     * refund) and three signed invoice rows: type 1 shared 800 and refund-only 100, type 2 shared 400.
     */
    public static void seedDeductionSources() {
        save("tpo_tcvat_bizdef", "id", 1L, "number", "VAT_JXDK_BQDK_1");
        save("tpo_tcvat_bizdef", "id", 2L, "number", "VAT_JXDK_BQDK_2");
        // The two income rows add up to 1200, and only the 300 row has jzjt "1". Type 1's signed
        // rows add up to 900 and type 2's to 400.
        save("tcvat_income_summary", "org", 1L, "taxperiod", "2024-04", "taxamount", new BigDecimal("300"), "jzjt", "1");
        save("tcvat_income_summary", "org", 1L, "taxperiod", "2024-04", "taxamount", new BigDecimal("900"), "jzjt", "0");
        // Each row is {deductiontype, consumertype, amount}. The amount is kept as a string so
        // that new BigDecimal parses it exactly.
        Object[][] signs = {{1L, "5", "800"}, {1L, "4", "100"}, {2L, "5", "400"}};
        for (Object[] sign : signs) {
            save("tcvat_input_invoice_sign", "org", 1L, "taxperiod", "2024-04", "deductiontype", sign[0],
                    "consumertype", sign[1], "currentsigntaxamount", new BigDecimal((String) sign[2]));
        }
    }

    /** Two apportioned (jzjt "2") roll-out ledgers with one and two detail rows. */
    public static void seedRollOut() {
        // jzjtrolloutamount starts at zero, so the print after updateRollOutDate shows what the
        // service wrote. Detail rows join their ledger by taxaccountserialno = serialno: R1 has 80
        // and R2 has 40 + 20 = 60.
        save(ROLL_OUT, "id", 21L, "org", 1L, "taxperiod", "2024-04", "jzjt", "2", "serialno", "R1", "jzjtrolloutamount", BigDecimal.ZERO);
        save(ROLL_OUT, "id", 22L, "org", 1L, "taxperiod", "2024-04", "jzjt", "2", "serialno", "R2", "jzjtrolloutamount", BigDecimal.ZERO);
        save("tcvat_accdetail_rollout", "org", 1L, "taxaccountserialno", "R1", "amount", new BigDecimal("80"));
        save("tcvat_accdetail_rollout", "org", 1L, "taxaccountserialno", "R2", "amount", new BigDecimal("40"));
        save("tcvat_accdetail_rollout", "org", 1L, "taxaccountserialno", "R2", "amount", new BigDecimal("20"));
    }

    /** A declaration record of organisation 1 for April 2024. */
    public static void seedNsrxx() {
        // Unlike params(), this record holds its period bounds as Date values parsed by DateUtils,
        // not as strings.
        save("tcvat_nsrxx", "id", 41L, "org", 1L, "type", "ybnsr", "skssqq", DateUtils.stringToDate("2024-04-01"),
                "skssqz", DateUtils.stringToDate("2024-04-30"), "taxlimit", "month", "billstatus", "C", "declarestatus", "declared");
    }

    /** The custom parameters of the adjustment pop-up for field of roll-out draft row id. */
    public static Map<String, Object> editParams(Object id, String field) {
        // The pop-up parameters start from params(), so they carry organisation 1's April period.
        // id and fieldName pick the draft row and the field being adjusted.
        Map<String, Object> params = params();
        params.put("updateDraft", ROLL_OUT);
        params.put("drafttype", ROLL_OUT);
        params.put("id", id);
        params.put("fieldName", field);
        params.put("description", "Non-taxable use");
        params.put("draftnumber", "DG-2024-04");
        return params;
    }

    /**
     * The pop-up's confirm of an edit of field on roll-out row id, as the draft form handles it: the
     * counterpart's adjustment records and the mirrored row are saved; the records are returned.
     */
    public static List<DynamicObject> editRollOut(Object id, String field, BigDecimal oldRule, BigDecimal rule,
                                                  BigDecimal oldManual, BigDecimal manual, BigDecimal total) {
        // The pop-up model carries a card origin amount of 100. addRollOutRecord appends its
        // adjustment records to saveList.
        DataModel pop = new DataModel("tcvat_draft_edit_pop");
        pop.setValue("cardoriginamount", new BigDecimal("100"));
        List<DynamicObject> saveList = new ArrayList<>();
        DeductionRolloutService.addRollOutRecord(pop, "rule note", "manual note", null, null, editParams(id, field),
                saveList, oldRule, oldManual, rule, manual);
        // The field is set to the new total before updateFiled is called with that same total. The
        // draft goes into the list last, so one save call stores the records and the row together,
        // and the returned list ends with the draft.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(id, ROLL_OUT);
        draft.set(field, total);
        DeductionRolloutService.updateFiled(draft, field, total, ROLL_OUT);
        saveList.add(draft);
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return saveList;
    }

    static void rollout() {
        DataStore.clear();
        seedDeductionSources();
        Map<String, Object> params = params();
        DeductionRolloutService service = new DeductionRolloutService();

        // The deduction sources must be seeded before this call, because the service reads the
        // bizdef, income and invoice-sign rows saved just above.
        System.out.println("updateAddDeductionDraft (income 300 of 1200 is immediate refund):");
        DeductionRolloutService.updateAddDeductionDraft(params);
        printStored("tcvat_deduction_summary", "id,description,taxperiod,inputtaxamount");
        printStored("tcvat_deduct_input_auth", "id,deductiontype,consumertype,currentsigntaxamount,hfbl,jzjsjxse");

        // This adds a third jzjt "1" income row. Refund sales become 300 + 600 = 900 out of 1800
        // in total.
        save("tcvat_income_summary", "org", 1L, "taxperiod", "2024-04", "taxamount", new BigDecimal("600"), "jzjt", "1");
        // The same sums map feeds both updateDeductionDate and updateRollOutDate, so both work
        // from one reading of the income ledger.
        Map<String, BigDecimal> sums = service.getIncomeJzjtAmount(params, "2024-04");
        System.out.println("getIncomeJzjtAmount after 600 more refund sales: " + sums);
        service.updateDeductionDate(params, sums, "2024-04");
        System.out.println("updateDeductionDate:");
        printStored("tcvat_deduction_summary", "id,description,taxperiod,inputtaxamount");
        printStored("tcvat_deduct_input_auth", "id,deductiontype,consumertype,currentsigntaxamount,hfbl,jzjsjxse");

        // The roll-out ledgers are seeded only after the deduction steps, so those steps never see
        // them.
        seedRollOut();
        System.out.println("roll-out ledgers before updateRollOutDate:");
        printStored(ROLL_OUT, "id,serialno,jzjt,jzjtrolloutamount");
        service.updateRollOutDate(params, sums, "2024-04");
        System.out.println("after:");
        printStored(ROLL_OUT, "id,serialno,jzjt,jzjtrolloutamount");
        printStored("tcvat_accdetail_rollout", "id,taxaccountserialno,amount,hfbl,jzjtrolloutamount");

        // Row 31 has jzjt "1", unlike the "2" ledgers above. The total of 135 passed below is the
        // stored 100 plus the rule change from 0 to 30 plus the manual 5.
        save(ROLL_OUT, "id", 31L, "org", 1L, "taxperiod", "2024-04", "jzjt", "1", "accountingamount", new BigDecimal("100"), "jzjtrolloutamount", new BigDecimal("100"));
        System.out.println("edit of accountingamount on row 31 (rule 0 -> 30, manual 5):");
        editRollOut(31L, "accountingamount", BigDecimal.ZERO, new BigDecimal("30"), BigDecimal.ZERO, new BigDecimal("5"), new BigDecimal("135"));
        printStored(ROLL_OUT, "id,jzjt,accountingamount,jzjtrolloutamount");
        printStored("tcvat_draft_edit", "draftid,adjusttype,rowcode,itemname,tzszq,tzszh,tzsm,originamount");
    }

    static void declareEdit() {
        DataStore.clear();
        seedNsrxx();
        // Record 41 has type "ybnsr", so this filter matches it for April. The May query uses a
        // period with no seeded record, and the print shows what queryNsrxx returns in that case.
        QFilter type = new QFilter("type", "=", "ybnsr");
        DynamicObject found = TaxDeclareEditService.queryNsrxx("1", "2024-04-01", "2024-04-30", type);
        System.out.println("queryNsrxx 2024-04: id=" + found.get("id") + ", billstatus=" + found.get("billstatus") + ", declarestatus=" + found.get("declarestatus"));
        System.out.println("queryNsrxx 2024-05: " + TaxDeclareEditService.queryNsrxx("1", "2024-05-01", "2024-05-31", type));
        // buildErrorMsg is called with two limits and then with an empty array, so both results
        // can be compared.
        System.out.println("buildErrorMsg [month, quarter]: " + TaxDeclareEditService.buildErrorMsg(new String[]{"month", "quarter"}));
        System.out.println("buildErrorMsg []: " + TaxDeclareEditService.buildErrorMsg(new String[0]));
    }
}
