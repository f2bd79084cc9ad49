/*
 * Holds a dimension and its members as a list of DimMember roots. Every lookup first flattens the
 * tree in pre-order through getAllDimMemberList, which adds each root and then its
 * getAllChildMember list, so each call walks the whole tree. For roots A (child B, whose child is
 * C) and D, the order is A, B, C, D. The scope, type and id lookups all filter that flat list.
 */
package kd.tmc.cff.business.dto.dimesion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 体系的维度（cff_dimension）及其成员树；明细维度来自预测流水明细字段（cff_detailplanfields，每个字段一条记录）
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String cffName;
    private Long systemId;
    private DimensionType dimType;
    private String detailDimType;
    /**
     * Must not be set to null, since getAllDimMemberList iterates it.
     */
    private List<DimMember> memberTree = new ArrayList<>();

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

    public String getCffName() {
        return cffName;
    }

    public void setCffName(String cffName) {
        this.cffName = cffName;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    /** 明细维度类型，体系维度为 null */
    public String getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(String detailDimType) {
        this.detailDimType = detailDimType;
    }

    /** 顶级成员，下级在各成员的 children 中 */
    public List<DimMember> getMemberTree() {
        return memberTree;
    }

    public void setMemberTree(List<DimMember> memberTree) {
        this.memberTree = memberTree;
    }

    /** 全部成员，先序 */
    @JSONField(serialize = false)
    public List<DimMember> getAllDimMemberList() {
        // Kept out of JSON because it only repeats memberTree.
        List<DimMember> all = new ArrayList<>();
        for (DimMember root : memberTree) {
            all.add(root);
            all.addAll(root.getAllChildMember());
        }
        return all;
    }

    /** 范围内的成员，先序；范围为空时为全部启用成员 */
    public List<DimMember> getDimMembersInScope(Collection<Long> scope) {
        // With a null or empty scope, only enabled members are returned. With a non-empty scope,
        // enable is not checked, and ids missing from the tree are ignored. Order follows the
        // tree, so scope [9, 3] with 3 before 9 in the tree gives 3 then 9.
        return getAllDimMemberList().stream().filter(member -> EmptyUtil.isEmpty(scope) ? member.isEnable() : scope.contains(member.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Picks members by their runtime class, so AccountMember.class returns only account members
     * and skips plain DimMember nodes.
     */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> memberClass) {
        return getAllDimMemberList().stream().filter(memberClass::isInstance).map(memberClass::cast).collect(Collectors.toList());
    }

    public DimMember getDimMemberById(Long memberId) {
        // First match in pre-order. A null memberId matches a member whose id is null.
        return getAllDimMemberList().stream().filter(member -> Objects.equals(member.getId(), memberId)).findFirst().orElse(null);
    }

    public <T extends DimMember> T getDimMemberById(Long memberId, Class<T> memberClass) {
        DimMember member = getDimMemberById(memberId);
        // Returns null both when no member has the id and when the member is of another class, so
        // callers cannot tell the two apart.
        return memberClass.isInstance(member) ? memberClass.cast(member) : null;
    }
}
