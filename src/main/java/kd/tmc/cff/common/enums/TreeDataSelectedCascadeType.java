/*
 * Defines the single cascade mode of the tree selection view's left tree.
 */
package kd.tmc.cff.common.enums;

/**
 * 树形选择界面左树的级联方式
 */
public enum TreeDataSelectedCascadeType {
    HALFCASCADE_TOPARENT
}
