/*
 * Serializable result of the tree selection page, carrying the ids of the nodes placed in the
 * right tree.
 */
package kd.tmc.cff.common.result;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 树形数据选择界面（cff_treedataselect）返回的数据：右树（已选）节点的 id
 */
public class TreeDataSelectedReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashSet keeps ids in the order added and drops duplicates; the setter stores the
     * caller's set itself, and nothing stops a null.
     */
    private Set<String> rightTreeIdSet = new LinkedHashSet<>();

    public Set<String> getRightTreeIdSet() {
        return rightTreeIdSet;
    }

    public void setRightTreeIdSet(Set<String> rightTreeIdSet) {
        this.rightTreeIdSet = rightTreeIdSet;
    }
}
