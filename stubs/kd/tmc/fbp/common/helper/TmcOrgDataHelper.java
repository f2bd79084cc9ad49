/*
 * Stand-in for the shared treasury library's organization helper: every stored organization
 * (bos_org) counts as a funds organization that the user is authorized for.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityId, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : MemoryStore.query("bos_org")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
