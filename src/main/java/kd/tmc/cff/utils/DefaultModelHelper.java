/*
 * Reads and writes the current user's default system id, stored as rows of the fpm_default_system
 * entity keyed by user and, in the overloads that take one, by app id. Reading starts from a list
 * of permitted system ids and returns the stored default only when it is in that list, else the
 * first id. Writing checks whether a row exists, then either updates the loaded row or builds and
 * saves a new one, so save must run the check before choosing update or insert. The overloads
 * without an app id filter and write by user alone and set no appid on new rows.
 */
package kd.tmc.cff.utils;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.common.helper.ModelHelper;

public class DefaultModelHelper {

    /**
     * Takes the systems the current user may see for the app and entity, as returned by
     * ModelHelper, and picks the default among them through getDefaultSystemIfExist.
     */
    public static Long getAnalysisReportDefaultSystemId(String appId, String entityId) {
        List<Long> systemIdList = ModelHelper.getSystemAuthScopeWithCheckManager(appId, entityId);
        return getDefaultSystemIfExist(systemIdList, appId);
    }

    /**
     * 获取默认模型
     *
     * @param systemIds
     * @param appId
     */
    public static Long getDefaultSystemIfExist(List<Long> systemIds, String appId) {
        // With no app id the stored default is not consulted and the first id is returned, so the
        // list must then be non-empty because nothing guards the get.
        if (appId == null) {
            return systemIds.get(0);
        }
        Long result = null;
        // An empty list yields null. Otherwise a stored default wins only if it is one of the
        // permitted ids: with ids [5, 7], a stored 7 returns 7, while a stored 9 or no row returns
        // 5.
        if (systemIds.size() > 0) {
            Long defaultSystemId = queryDefaultSystemId(appId);
            if (defaultSystemId != null && systemIds.contains(defaultSystemId)) {
                result = defaultSystemId;
            } else {
                result = systemIds.get(0);
            }
        }
        return result;
    }

    /**
     * 根据用户获取默认体系
     */
    public static Long queryDefaultSystemId(String appId) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", "=", userId);
        qFilter.and("appid", "=", appId);
        // Matches on both user and app id; when no row matches, null is returned so callers fall
        // back to the first permitted id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_default_system", "defaultsystemid", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getLong("defaultsystemid");
    }


    /**
     * 修改默认体系
     *
     * @param systemId
     */
    public static void save(Long systemId) {
        // Decides by existDefaultSystemId(), which looks at any row of the user whatever its app
        // id.
        if (existDefaultSystemId()) {
            update(systemId);
        } else {
            insert(systemId);
        }
    }


    /**
     * 新增
     *
     * @param systemId
     */
    private static void insert(Long systemId){
        Long userId = RequestContext.get().getCurrUserId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fpm_default_system");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("user", userId);
        dynamicObject.set("defaultsystemid", systemId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        // The current user is recorded as both creator and modifier, and both timestamps are set
        // to now.
        dynamicObject.set("creator", userId);
        dynamicObject.set("modifier", userId);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 修改
     *
     * @param systemId
     */
    private static void update(Long systemId) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", "=", userId);
        String selectFields = String.join(",", "defaultsystemid", "id", "modifier", "modifytime");
        // Only the listed fields are loaded and saved back; the filter is by user alone, and a row
        // is expected to exist because save() checked first.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("fpm_default_system", selectFields, new QFilter[]{qFilter});
        dynamicObject.set("defaultsystemid", systemId);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 查询该用户默认体系是否存在
     */
    public static boolean existDefaultSystemId() {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", "=", userId);
        return QueryServiceHelper.exists("fpm_default_system", new QFilter[]{qFilter});
    }

    /**
     * 修改默认体系
     *
     * @param systemId
     */
    public static void save(Long systemId, String appId) {
        // 未指定应用时使用 fpm
        if (appId == null) {
            appId = "fpm";
        }
        // The defaulted app id is used for both the check and the write, so both look at the same
        // user-and-app row.
        if (existDefaultSystemId(appId)) {
            update(systemId, appId);
        } else {
            insert(systemId, appId);
        }
    }


    /**
     * 新增
     *
     * @param systemId
     */
    private static void insert(Long systemId, String appId) {
        Long userId = RequestContext.get().getCurrUserId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fpm_default_system");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("user", userId);
        // Unlike the single-argument insert, the app id is stored so later lookups by user and app
        // id find this row.
        dynamicObject.set("appid", appId);
        dynamicObject.set("defaultsystemid", systemId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("creator", userId);
        dynamicObject.set("modifier", userId);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 修改
     *
     * @param systemId
     */
    private static void update(Long systemId, String appId) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", "=", userId);
        // Narrowing by app id lets one user keep a separate default per app.
        qFilter.and("appid", "=", appId);
        String selectFields = String.join(",", "defaultsystemid", "id", "modifier", "modifytime");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("fpm_default_system", selectFields, new QFilter[]{qFilter});
        dynamicObject.set("defaultsystemid", systemId);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 查询该用户默认体系是否存在
     */
    public static boolean existDefaultSystemId(String appId) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", "=", userId);
        qFilter.and("appid", "=", appId);
        return QueryServiceHelper.exists("fpm_default_system", new QFilter[]{qFilter});
    }

}
