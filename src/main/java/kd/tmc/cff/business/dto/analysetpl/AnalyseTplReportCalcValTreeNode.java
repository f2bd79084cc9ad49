/*
 * Tree node holding one header cell and its child nodes; the children list starts empty. The
 * no-argument constructor leaves the cell null, which is how AnalyseReportCalcTree creates its
 * root.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 报表表头树的节点：下级为内层维度的格
 */
public class AnalyseTplReportCalcValTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private AnalyseTplReportCalcVal calcVal;
    private List<AnalyseTplReportCalcValTreeNode> children = new ArrayList<>();

    public AnalyseTplReportCalcValTreeNode() {
    }

    public AnalyseTplReportCalcValTreeNode(AnalyseTplReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public AnalyseTplReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(AnalyseTplReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public List<AnalyseTplReportCalcValTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<AnalyseTplReportCalcValTreeNode> children) {
        this.children = children;
    }

    /** 全部下级节点，先序 */
    @JSONField(serialize = false)
    public List<AnalyseTplReportCalcValTreeNode> getAllChildren() {
        // Each child is added and then its whole subtree, so children A (with A1, A2) and B yield
        // A, A1, A2, B, and the node itself is excluded. The method is kept out of fastjson output
        // because serializing it would repeat every descendant already listed under children.
        List<AnalyseTplReportCalcValTreeNode> all = new ArrayList<>();
        for (AnalyseTplReportCalcValTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }
}
