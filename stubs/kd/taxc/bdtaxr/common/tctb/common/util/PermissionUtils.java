/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the organisations in which the current user
 * holds a permission item on an entity of an app. Grants are perm_userorgperm records (user, app,
 * entitynum, permitem, org); a grant without an org covers all organisations.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", QCP.equals, RequestContext.get().getUserId())
                .and("app", QCP.equals, appId)
                .and("entitynum", QCP.equals, entityNum)
                .and("permitem", QCP.equals, permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorgperm", "org", new QFilter[]{filter})) {
            if (grant.get("org") == null || grant.getLong("org") == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
