/*
 * Defines the single selection mode of the tree selection view.
 */
package kd.tmc.cff.common.enums;

/**
 * 树形选择界面的选择方式
 */
public enum TreeDataSelectedType {
    SETPARENT
}
