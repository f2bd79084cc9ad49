/*
 * Marks where a dimension sits in an analysis scheme, with tests for the row and page areas.
 */
package kd.tmc.cff.common.enums;

/**
 * 分析方案中维度的位置：行分区、列分区、页面分区
 */
public enum DimLocationEnum {
    ROW,
    COL,
    PAGE;

    public boolean inRow() {
        return this == ROW;
    }

    public boolean inPage() {
        return this == PAGE;
    }
}
