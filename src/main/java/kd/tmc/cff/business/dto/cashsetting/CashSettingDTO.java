/*
 * Collects a setting's per-organization entries in one list.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 现金流量设置（cff_cashflow_setting）：各预测组织的最佳现金持有量
 */
public class CashSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and created once, so entries are added through the returned list; there is no setter
     * to replace it.
     */
    private final List<CashSettingDefineEntryDTO> cashSettingEntries = new ArrayList<>();

    public List<CashSettingDefineEntryDTO> getCashSettingEntries() {
        return cashSettingEntries;
    }
}
