/*
 * Read-only holder of the authorized system ids and org member ids; the lists are kept by
 * reference, not copied, so the caller's changes show through.
 */
package kd.tmc.cff.common.bean;

import java.util.List;

/**
 * 当前用户的权限范围：有权限的体系及其中有权限的预测组织成员
 */
public class UserAuthModel {

    private final List<Long> systemIds;
    private final List<Long> orgIds;

    public UserAuthModel(List<Long> systemIds, List<Long> orgIds) {
        this.systemIds = systemIds;
        this.orgIds = orgIds;
    }

    public List<Long> getSystemIds() {
        return systemIds;
    }

    /** 预测组织维度成员（cff_member）id */
    public List<Long> getOrgIds() {
        return orgIds;
    }
}
