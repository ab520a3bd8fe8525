/*
 * Checks, on a DataStore cleared and reseeded before each test, that
 * TaxDeclareEditService.queryNsrxx finds the declaration record only when organisation, period
 * span and the optional filter all match, and how buildErrorMsg words the allowed period limits.
 */
package kd.taxc.tcvat.business.service.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.ServiceJobs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

class TaxDeclareEditServiceTest {

    @BeforeEach
    void seed() {
        DataStore.clear();
        ServiceJobs.seedNsrxx();
    }

    @Test
    void findsThePeriodsRecordAndNamesTheAllowedLimits() {
        assertEquals("declared", TaxDeclareEditService.queryNsrxx("1", "2024-04-01", "2024-04-30", new QFilter("type", "=", "ybnsr")).get("declarestatus"));
        assertNull(TaxDeclareEditService.queryNsrxx("1", "2024-05-01", "2024-05-31", new QFilter("type", "=", "ybnsr")));
        // Limit names come back translated and joined with 、 after a fixed prefix, and an empty
        // array leaves only the prefix.
        assertEquals("所属税期不合法，必须为月、季", TaxDeclareEditService.buildErrorMsg(new String[]{"month", "quarter"}));
        assertEquals("所属税期不合法，必须为", TaxDeclareEditService.buildErrorMsg(new String[0]));
    }

    @Test
    void recordIsNotFoundForASpanOfAnotherLimitOrAnotherTaxType() {
        assertNull(TaxDeclareEditService.queryNsrxx("1", "2024-04-01", "2024-06-30", null));
        assertNull(TaxDeclareEditService.queryNsrxx("1", "2024-04-01", "2024-04-30", new QFilter("type", "=", "xgmnsr")));
    }
}
