/*
 * Replacement of the SWC base library's permission service: the current user's super-user flag (bos_user.issuperuser)
 * and the organisations, administrative organisations and employee groups granted to the user (perm_userorg,
 * perm_useradminorg, perm_userempgroup rows), read from the stand-in's data.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        DynamicObject[] users = EntityStore.load("bos_user",
            new QFilter[] {new QFilter("id", "=", RequestContext.get().getCurrUserId())}, null, 1);
        return users.length > 0 && users[0].getBoolean("issuperuser");
    }

    /** The organisations on which the current user holds permissions (the grant is not split by app, entity or item). */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        if (isSuperUser()) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : EntityStore.load("perm_userorg",
            new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())}, null, 0)) {
            orgIds.add(grant.getLong("org.id"));
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** The administrative organisations granted to the current user (perm_useradminorg), with their sub-organisations when includeSub. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, Boolean includeSub) {
        Set<Long> adminOrgIds = grantedIds("perm_useradminorg", "adminorg.id");
        List<Long> parents = new ArrayList<>(adminOrgIds);
        while (Boolean.TRUE.equals(includeSub) && !parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject child : EntityStore.load("haos_adminorghr",
                new QFilter[] {new QFilter("parent", "in", parents)}, null, 0)) {
                if (adminOrgIds.add(child.getLong("id"))) {
                    children.add(child.getLong("id"));
                }
            }
            parents = children;
        }
        return adminOrgIds;
    }

    /** The employee groups granted to the current user (perm_userempgroup). */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        return grantedIds("perm_userempgroup", "empgroup.id");
    }

    private static Set<Long> grantedIds(String grantEntity, String idField) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject grant : EntityStore.load(grantEntity,
            new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())}, null, 0)) {
            ids.add(grant.getLong(idField));
        }
        return ids;
    }
}
