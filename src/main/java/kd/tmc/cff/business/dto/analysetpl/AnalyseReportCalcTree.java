/*
 * Holds one header tree. root starts as a fresh node with a null cell and no children, so an empty
 * header is a root with no children.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

/**
 * 报表的行（列）表头树：根节点无格，其下为最外层维度的格
 */
public class AnalyseReportCalcTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private AnalyseTplReportCalcValTreeNode root = new AnalyseTplReportCalcValTreeNode();

    public AnalyseTplReportCalcValTreeNode getRoot() {
        return root;
    }

    public void setRoot(AnalyseTplReportCalcValTreeNode root) {
        this.root = root;
    }
}
