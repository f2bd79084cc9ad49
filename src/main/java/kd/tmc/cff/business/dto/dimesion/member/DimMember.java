/*
 * Tree node for a dimension member. children forms the tree, and getAllChildMember flattens the
 * descendants in pre-order, which is what Dimension's lookups rely on. Subclasses add
 * type-specific fields, and Dimension can filter by them.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 维度成员（cff_member），children 为下级成员
 */
public class DimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * level and sortCode are stored as given; nothing here derives them from the node's place in
     * the tree.
     */
    private int level;
    private String sortCode;
    private Long sourceId;
    /**
     * Primitive, so false unless set, and Dimension.getDimMembersInScope with an empty scope then
     * leaves the member out.
     */
    private boolean enable;
    private List<DimMember> children = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    /** 成员对应的来源基础资料 id（如组织、币别） */
    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    /** 全部下级成员，先序 */
    @JSONField(serialize = false)
    public List<DimMember> getAllChildMember() {
        // Recursion depth equals tree depth, and the node itself is not included, so children B
        // (with child C) and D give B, C, D. It is kept out of JSON because children already carry
        // these members.
        List<DimMember> all = new ArrayList<>();
        for (DimMember child : children) {
            all.add(child);
            all.addAll(child.getAllChildMember());
        }
        return all;
    }
}
