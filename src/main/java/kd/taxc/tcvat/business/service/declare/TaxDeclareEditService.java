/*
 * Builds the localized error text for a tax period that does not match the allowed tax-limit
 * codes, and loads one tcvat_nsrxx record for an organisation and period. The two static methods
 * are independent: the first turns codes into display names through TaxConstant, the second turns
 * date strings into ORM filters and returns id, billstatus and declarestatus.
 */
package kd.taxc.tcvat.business.service.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDeclareEditService {
    public static String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期不合法，必须为%s", "TaxDeclareEditService_0", "taxc-tcvat");
        List<String> nameList = new ArrayList<>(4);
        String[] taxLimitArray = taxLimits;
        int length = taxLimits.length;

        for(int i = 0; i < length; ++i) {
            String taxLimit = taxLimitArray[i];
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }

        // An empty array gives an empty joined string, so the %s placeholder is filled with
        // nothing.
        return String.format(msgTmp, String.join("、", nameList));
    }

    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate, QFilter taxTypeQfilter) {
        Date start = null;
        Date end = null;
        if (null != startdate) {
            start = DateUtils.stringToDate(startdate);
        }

        if (null != enddate) {
            end = DateUtils.stringToDate(enddate);
        }

        // orgId must be a decimal number string, otherwise Long.parseLong throws
        // NumberFormatException.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", "=", start);
        QFilter q3 = new QFilter("skssqz", "<=", end);
        // The tax limit is derived from the same start and end, so only a record whose stored
        // taxlimit fits that span can match.
        QFilter q5 = new QFilter("taxlimit", "=", DateUtils.getTaxLimit(start, end));
        return BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "id,billstatus,declarestatus", new QFilter[]{q1, q2, q3, q5, taxTypeQfilter});
    }
}
