/*
 * Replacement for the sibling module kd.taxc.bdtaxr: reads the tax main data of organisations.
 * tctb_tax_main holds one record per tax organisation (org, status "C" when audited, enable,
 * istaxpayer); tctb_taxmain_zzs holds its VAT information (org, enable, and the entry
 * categoryentryentity with taxpayertype "ybnsr"/"xgmnsr" and farmdeducttype).
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";

    private static final String TAX_MAIN_ZZS = "tctb_taxmain_zzs";

    /** Whether the organisation has an audited, enabled tax main record. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        QFilter filter = new QFilter("org", QCP.equals, orgId)
                .and("status", QCP.equals, "C")
                .and("enable", QCP.equals, Boolean.TRUE);
        return new TaxResult<>(true, !QueryServiceHelper.query(TAX_MAIN, "id", new QFilter[]{filter}).isEmpty());
    }

    /**
     * The given organisations that are audited, enabled taxpayers and general VAT taxpayers
     * (a VAT category row with taxpayertype "ybnsr").
     */
    public static TaxResult<List<Long>> queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(List<Long> orgIds) {
        QFilter filter = new QFilter("org", QCP.in, orgIds)
                .and("status", QCP.equals, "C")
                .and("enable", QCP.equals, Boolean.TRUE)
                .and("istaxpayer", QCP.equals, Boolean.TRUE);
        Set<Long> taxpayers = new LinkedHashSet<>();
        QueryServiceHelper.query(TAX_MAIN, "org", new QFilter[]{filter}).forEach(row -> taxpayers.add(row.getLong("org")));
        QFilter ybnsr = new QFilter("org", QCP.in, new ArrayList<>(taxpayers))
                .and("categoryentryentity.taxpayertype", QCP.equals, "ybnsr");
        Set<Long> result = new LinkedHashSet<>();
        QueryServiceHelper.query(TAX_MAIN_ZZS, "org", new QFilter[]{ybnsr}).forEach(row -> result.add(row.getLong("org")));
        return new TaxResult<>(true, new ArrayList<>(result));
    }

    /** The enabled VAT information records of the organisations, with their category entries. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        QFilter filter = new QFilter("org", QCP.in, orgIds).and("enable", QCP.equals, Boolean.TRUE);
        DynamicObject[] records = BusinessDataServiceHelper.load(TAX_MAIN_ZZS, "id,org,categoryentryentity", new QFilter[]{filter});
        return new TaxResult<>(true, new ArrayList<>(Arrays.asList(records)));
    }
}
