/*
 * The entities of one draft kind: the account (summary) entity and its detail entities, the
 * latter keyed by the detail name the engines ask for.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.Map;

public class DraftMetaDataInfo {

    private final String accountMetaDataName;

    private final Map<String, String> detailMetaDataNameMap;

    public DraftMetaDataInfo(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
