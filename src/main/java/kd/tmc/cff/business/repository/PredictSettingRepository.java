/*
 * Loads one smart-prediction setting from the cache and flattens it into a PredictSettingDTO. The
 * header fields are copied first, then one entry DTO is added per parameter row, each carrying the
 * ids of its multi-select prediction item scope. A null id and a record the cache does not return
 * both give null.
 */
package kd.tmc.cff.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;

/**
 * 读取智能预测方案设置（cff_predictsetting）及其预测参数（paramentry）
 */
public class PredictSettingRepository {

    /** 方案设置，不存在时为 null */
    public static PredictSettingDTO getById(Long id) {
        DynamicObject setting = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "cff_predictsetting", null);
        if (setting == null) {
            return null;
        }
        PredictSettingDTO dto = new PredictSettingDTO();
        dto.setDataPeriod(setting.getInt("dataperiod"));
        dto.setBackGroudInfo(setting.getString("backgroundinfo"));
        for (DynamicObject row : setting.getDynamicObjectCollection("paramentry")) {
            PredictSettingParamEntryDTO entry = new PredictSettingParamEntryDTO();
            entry.setCashFlowAttr(row.getString("cashflowattr"));
            entry.setPredictAlgo(row.getString("predictalgo"));
            entry.setParamSettingTag(row.getString("paramsettingjson_tag"));
            entry.setImpactFactorsTag(row.getString("impactfactors_tag"));
            // Each selected item is read through its fbasedataid reference, so the scope list
            // keeps only ids, in row order.
            for (DynamicObject item : row.getDynamicObjectCollection("predictitemscope")) {
                entry.getPredictItemScope().add(item.getLong("fbasedataid.id"));
            }
            dto.getParamEntryList().add(entry);
        }
        return dto;
    }
}
