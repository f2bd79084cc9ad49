/*
 * Maps one chart series between two entry shapes. convertDTO and updateDTO read the display entry
 * (fields ending in _show, plus entrykey), and convertDbDTO reads the saved entry (plain names,
 * plus db_entrykey). Both fill the same nine fields, so the two converters must change together.
 * updateDTO overwrites every field in place, so a cached DTO can be refreshed from an edited
 * display row. The string fields keep the entry text as is and are not parsed here.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 图表组件的一个系列：保存的分录 seriesvalueentry 与展示分录 seriesvalueentry_show 之间传递，
 * 编辑期间以 JSON 列表存于页面缓存
 */
public class ChartSeriesEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entryId;
    private Long entryKey;
    private String indexItems;
    private String seriesName;
    private String dataSetting;
    private String ways;
    private String dataType;
    /**
     * preset and calcGap are boxed, so a DTO made with the no-arg constructor and never filled
     * returns null from their getters, and unboxing that would fail.
     */
    private Boolean preset;
    private Boolean calcGap;

    /** 展示分录行转为系列 */
    public static ChartSeriesEntryDTO convertDTO(DynamicObject showRow) {
        ChartSeriesEntryDTO dto = new ChartSeriesEntryDTO();
        // Delegating to updateDTO keeps the display-field mapping in one place; a field added
        // there must also be read in convertDbDTO.
        dto.updateDTO(showRow);
        return dto;
    }

    /** 以展示分录行的值更新系列 */
    public void updateDTO(DynamicObject showRow) {
        // Every field is replaced, including the ids, so updating from a different row turns this
        // DTO into that row's series.
        entryId = showRow.getLong("id");
        entryKey = showRow.getLong("entrykey");
        indexItems = showRow.getString("indexitems_show");
        seriesName = showRow.getString("seriesname_show");
        dataSetting = showRow.getString("datasettingtag_show");
        ways = showRow.getString("ways_show");
        dataType = showRow.getString("datatype_show");
        preset = showRow.getBoolean("preset_show");
        calcGap = showRow.getBoolean("calcgap_show");
    }

    /** 保存的分录行转为系列 */
    public static ChartSeriesEntryDTO convertDbDTO(DynamicObject dbRow) {
        ChartSeriesEntryDTO dto = new ChartSeriesEntryDTO();
        // The saved row's own id and its db_entrykey are read under names different from the
        // display side, so renaming a field in either entry must be mirrored here.
        dto.entryId = dbRow.getLong("id");
        dto.entryKey = dbRow.getLong("db_entrykey");
        dto.indexItems = dbRow.getString("indexitems");
        dto.seriesName = dbRow.getString("seriesname");
        dto.dataSetting = dbRow.getString("datasetting_tag");
        dto.ways = dbRow.getString("ways");
        dto.dataType = dbRow.getString("datatype");
        dto.preset = dbRow.getBoolean("preset");
        dto.calcGap = dbRow.getBoolean("calcgap");
        return dto;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(Long entryKey) {
        this.entryKey = entryKey;
    }

    public String getIndexItems() {
        return indexItems;
    }

    public void setIndexItems(String indexItems) {
        this.indexItems = indexItems;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(String dataSetting) {
        this.dataSetting = dataSetting;
    }

    public String getWays() {
        return ways;
    }

    public void setWays(String ways) {
        this.ways = ways;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }

    public Boolean getCalcGap() {
        return calcGap;
    }

    public void setCalcGap(Boolean calcGap) {
        this.calcGap = calcGap;
    }
}
