/*
 * Serializable record of a drawn report's cell layout, filled when the report is shown and read
 * back when a cell is picked. The offsets and maxima bound the data area, the two trees map a data
 * row or column to its header members, and pageDimMap adds the page selections. Collections start
 * empty in insertion-ordered types, so row names, page dimensions and hidden columns keep the
 * order in which they were added.
 */
package kd.tmc.cff.business.dto.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;

/**
 * 已展示报表的单元格信息（页面缓存 cache_cell_meta）：数据区的起止行列、行列表头树、页面维度的成员、
 * 值全为空的行和隐藏的列，联查时由选中的单元格找回维度成员
 */
public class CacheCellMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * rowOffSet and colOffSet mark where the data area begins, and maxRow and maxCol where it
     * ends. All four are plain ints, so an unfilled meta reports 0 for each.
     */
    private int rowOffSet;
    private int colOffSet;
    private int maxRow;
    private int maxCol;
    /**
     * Unlike the collections below, the trees have no default and are null until set.
     */
    private AnalyseReportCalcTree rowDimTree;
    private AnalyseReportCalcTree colDimTree;
    /** 行分区维度的名称，左上角表头 */
    private List<String> rowDimNames = new ArrayList<>();
    /** 页面维度 id 到所选成员 id（组织、报告币） */
    private Map<Long, Long> pageDimMap = new LinkedHashMap<>();
    /**
     * A list, so a row added twice appears twice.
     */
    private List<Integer> allEmptyValRows = new ArrayList<>();
    /**
     * LinkedHashSet keeps columns in the order they were hidden and ignores repeats.
     */
    private Set<Integer> hideColSet = new LinkedHashSet<>();

    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public AnalyseReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(AnalyseReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    public AnalyseReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(AnalyseReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    public List<String> getRowDimNames() {
        return rowDimNames;
    }

    public void setRowDimNames(List<String> rowDimNames) {
        this.rowDimNames = rowDimNames;
    }

    public Map<Long, Long> getPageDimMap() {
        return pageDimMap;
    }

    public void setPageDimMap(Map<Long, Long> pageDimMap) {
        this.pageDimMap = pageDimMap;
    }

    public List<Integer> getAllEmptyValRows() {
        return allEmptyValRows;
    }

    public void setAllEmptyValRows(List<Integer> allEmptyValRows) {
        this.allEmptyValRows = allEmptyValRows;
    }

    public Set<Integer> getHideColSet() {
        return hideColSet;
    }

    public void setHideColSet(Set<Integer> hideColSet) {
        this.hideColSet = hideColSet;
    }
}
