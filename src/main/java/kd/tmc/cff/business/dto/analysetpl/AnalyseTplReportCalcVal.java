/*
 * Describes one header cell by its dimension, member id, display name, summary flag, tree level
 * and the row and column span it covers. The four-argument constructor sets only identity and
 * level. The summary flag and the span fields keep their defaults, false and zero, until set.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

/**
 * 报表行（列）表头上的一格：所属维度及成员、所占的行列区间；小计（合计）格同样带其成员（汇总项的预测项目）
 */
public class AnalyseTplReportCalcVal implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    /** 成员 id，小计格亦为其成员 id；未选成员时的占位格为 null */
    private Long value;
    private String name;
    /**
     * Primitive flag, false unless set; neither constructor sets it.
     */
    private boolean summary;
    /** 成员在本维度树中的层级，0 为最上层 */
    private int level;
    /**
     * The four span bounds default to 0 and are stored as given, with no check here that a start
     * does not exceed its end.
     */
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;

    public AnalyseTplReportCalcVal() {
    }

    public AnalyseTplReportCalcVal(Long dimensionId, Long value, String name, int level) {
        this.dimensionId = dimensionId;
        this.value = value;
        this.name = name;
        this.level = level;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /** 列表头格的首列 */
    public int getCol() {
        // Returns startCol only, so a cell spanning columns 3 to 5 gives 3; endCol is ignored.
        return startCol;
    }
}
