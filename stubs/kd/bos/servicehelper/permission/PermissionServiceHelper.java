/*
 * Stand-in for the host platform's permission service: a user holds a permission item on an
 * entity when a perm_userperm record grants it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {filter});
    }
}
