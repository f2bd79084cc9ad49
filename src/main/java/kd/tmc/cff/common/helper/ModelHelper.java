/*
 * Works out which forecast systems and org members the current user may use. Every public path
 * starts at loadAuthSystems, which loads the enabled systems the user is listed in. Those are
 * turned into system ids, or into org member ids through authOrgMembers, or further into source
 * org ids. orgMembers supplies a system's full member list whenever access is unrestricted.
 */
package kd.tmc.cff.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.common.bean.UserAuthModel;
import kd.tmc.cff.common.enums.DimsionEnums;

/**
 * 体系权限：用户在体系的用户管理（usermanage）中，或在其用户组管理（usergroupmanage）所列用户组中，即可使用该体系。
 * 组织权限：体系管理员（usermanage.manager）与经用户组授权的用户可见体系全部预测组织成员，其余用户只见其行上的组织成员。
 */
public class ModelHelper {

    /** 当前用户可用的体系（任一应用） */
    public static List<Long> getAuthModelId() {
        // A null app id drops the app filter, so systems of any app count.
        return getAuthModelId(null);
    }

    /** 当前用户在应用中可用的体系，按编码排序 */
    public static List<Long> getAuthModelId(String appId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject system : loadAuthSystems(RequestContext.get().getCurrUserId(), appId)) {
            ids.add(system.getLong("id"));
        }
        return ids;
    }

    public static List<Long> getSystemAuthScopeWithCheckManager(String appId, String entityId) {
        return getAuthModelId(appId);
    }

    public static QFilter getSystemAuthWithCheckManagerFilter(String appId, String entityId) {
        return new QFilter("id", "in", getAuthModelId(appId));
    }

    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityId) {
        return getAuthScopeModelWithCheckManager(appId, entityId).getOrgIds();
    }

    public static UserAuthModel getAuthScopeModelWithCheckManager(String appId, String entityId) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> systemIds = new ArrayList<>();
        // A LinkedHashSet drops org members that repeat across systems and keeps them in
        // first-seen order.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject system : loadAuthSystems(userId, appId)) {
            systemIds.add(system.getLong("id"));
            orgIds.addAll(authOrgMembers(system, userId));
        }
        return new UserAuthModel(systemIds, new ArrayList<>(orgIds));
    }

    public static UserAuthModel loadAuthScopeBySystemBizType(String appId, String entityNumber) {
        return getAuthScopeModelWithCheckManager(appId, entityNumber);
    }

    /** 用户有权限的业务组织（预测组织成员的来源组织）；管理全部可用体系时为全部组织 */
    public static HasPermOrgResult getUserPermOrgResult(long userId, String permItemId, String appId, String entityId, String bizAppId) {
        List<DynamicObject> systems = loadAuthSystems(userId, appId);
        // Starts true only when at least one system exists, so a user with no system gets false
        // and an empty org list.
        boolean allOrgs = !systems.isEmpty();
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject system : systems) {
            List<Long> memberIds = authOrgMembers(system, userId);
            // Stays true only if the user sees every org member of each system; a system with 5
            // org members of which the user sees 3 makes it false.
            allOrgs = allOrgs && memberIds.size() == orgMembers(system).size();
            // Maps the member ids to their sourceid values, and the set collapses repeated source
            // orgs.
            for (DynamicObject member : BusinessDataServiceHelper.loadFromCache("cff_member", "sourceid",
                    new QFilter[]{new QFilter("id", "in", memberIds)}).values()) {
                orgIds.add(member.getLong("sourceid"));
            }
        }
        return new HasPermOrgResult(allOrgs, new ArrayList<>(orgIds));
    }

    private static List<DynamicObject> loadAuthSystems(long userId, String appId) {
        // Only systems whose enable field equals "1" are considered.
        QFilter filter = new QFilter("enable", "=", "1");
        if (appId != null) {
            // apptype is matched as a substring, so a stored value that merely contains the app id
            // also matches.
            filter.and("apptype", "like", "%" + appId + "%");
        }
        // The user qualifies through a direct usermanage row or through membership in a user group
        // listed under usergroupmanage.
        filter.and(new QFilter("usermanage.user", "=", userId).or("usergroupmanage.usergroup.userentry.user", "=", userId));
        // Loads the id and both entries sorted by number; authOrgMembers later reads those two
        // entries from each system.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("cff_bodysysmanage", "id,usermanage,usergroupmanage",
                new QFilter[]{filter}, "number").values());
    }

    private static List<Long> authOrgMembers(DynamicObject system, long userId) {
        Set<Long> ids = new LinkedHashSet<>();
        // Evaluates the group condition in memory against the loaded system; reaching the system
        // through a group grants all org members.
        boolean all = new QFilter("usergroupmanage.usergroup.userentry.user", "=", userId).test(system);
        // A user may own several usermanage rows. Any row flagged manager grants every member;
        // otherwise each row's orgmember is collected, and rows without one are skipped.
        for (DynamicObject row : system.getDynamicObjectCollection("usermanage")) {
            if (row.getLong("user") == userId) {
                all = all || row.getBoolean("manager");
                if (row.getDynamicObject("orgmember") != null) {
                    ids.add(row.getLong("orgmember"));
                }
            }
        }
        // Rows with org members A and B and no manager flag give [A, B], while a single manager
        // row gives every org member of the system.
        return all ? orgMembers(system) : new ArrayList<>(ids);
    }

    private static List<Long> orgMembers(DynamicObject system) {
        List<Long> ids = new ArrayList<>();
        // Org members are the cff_member records of this system whose dimtype equals the ORG code.
        // Only the keys of the loaded map are used, and each is cast to a Long id.
        for (Object id : BusinessDataServiceHelper.loadFromCache("cff_member", "id", new QFilter[]{
                new QFilter("bodysystem", "=", system.getPkValue()), new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())}).keySet()) {
            ids.add((Long) id);
        }
        return ids;
    }
}
