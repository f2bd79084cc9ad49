/*
 * Maps a cached cash flow setting to a DTO with one entry per tree row, carrying the organization
 * member and its capital ceiling and floor.
 */
package kd.tmc.cff.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;

/**
 * 读取现金流量设置（cff_cashflow_setting）及其预测组织树（treeentry）
 */
public class CashSettingRepository {

    /** 现金流量设置，不存在时为 null */
    public static CashSettingDTO getCashSettingById(Long id) {
        // A null id returns null without any lookup.
        DynamicObject setting = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "cff_cashflow_setting", null);
        if (setting == null) {
            return null;
        }
        CashSettingDTO dto = new CashSettingDTO();
        for (DynamicObject row : setting.getDynamicObjectCollection("treeentry")) {
            CashSettingDefineEntryDTO entry = new CashSettingDefineEntryDTO();
            // Organization id is read through the member reference.
            entry.setOrgMember(row.getLong("member.id"));
            entry.setCapitalCeiling(row.getBigDecimal("capitalceiling"));
            entry.setCapitalFloor(row.getBigDecimal("capitalfloor"));
            // Entries keep the row order of treeentry.
            dto.getCashSettingEntries().add(entry);
        }
        return dto;
    }
}
