/*
 * Mutable parameter bean for the tree selection form. It carries entity names, a filter string,
 * primary-key lists and display options for the left tree of choices and the right tree of
 * selected items. Setters store values as given, with no checks or copies. Every field starts null
 * except the two TreeProp holders, which start as empty instances so a caller can set a parent id
 * property name without creating one.
 */
package kd.tmc.cff.common.bean;

import java.util.List;

import kd.tmc.cff.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.cff.common.enums.TreeDataSelectedType;

/**
 * 树形选择界面（cff_treedataselect）的参数：左树为可选数据，右树为已选数据
 */
public class TreeDataSelectedPluginParam {

    private String leftTreeEntityName;
    private String rightTreeEntityName;
    /**
     * Filter for the left tree, kept as text rather than as a QFilter.
     */
    private String leftTreeQFilterStr;
    /**
     * Both key lists are stored and returned by reference, so a caller's later changes to them
     * show through.
     */
    private List<Object> leftEnablePkList;
    private List<Object> rightPkList;
    private TreeDataSelectedCascadeType leftCascadeType;
    private TreeDataSelectedType treeDataSelectedType;
    private String title;
    /**
     * Starts as an empty TreeProp, so the getter returns null only if a caller sets null.
     */
    private TreeProp leftTreeProp = new TreeProp();
    private TreeProp rightTreeProp = new TreeProp();

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public List<Object> getLeftEnablePkList() {
        return leftEnablePkList;
    }

    public void setLeftEnablePkList(List<Object> leftEnablePkList) {
        this.leftEnablePkList = leftEnablePkList;
    }

    public List<Object> getRightPkList() {
        return rightPkList;
    }

    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    public TreeDataSelectedCascadeType getLeftCascadeType() {
        return leftCascadeType;
    }

    public void setLeftCascadeType(TreeDataSelectedCascadeType leftCascadeType) {
        this.leftCascadeType = leftCascadeType;
    }

    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    public void setLeftTreeProp(TreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public TreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    /** 树的构建属性：上级 id 的属性名 */
    public static class TreeProp {

        /**
         * Name of the property that holds a node's parent id; null until set.
         */
        private String parentIdPropName;

        public String getParentIdPropName() {
            return parentIdPropName;
        }

        public void setParentIdPropName(String parentIdPropName) {
            this.parentIdPropName = parentIdPropName;
        }
    }
}
