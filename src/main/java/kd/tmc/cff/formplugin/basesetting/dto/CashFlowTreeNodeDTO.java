/*
 * Carries one row of a cash-flow tree entry: its own id, its parent id read from "pid", capital
 * ceiling and floor amounts, a description and a linked member id. convertTreeNodes maps an entry
 * collection into these nodes one row at a time, in collection order, and returns a flat list.
 * Parent links stay as ids, and no tree is assembled in this class.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CashFlowTreeNodeDTO {
    private Long id;
    private Long parentId;
    /**
     * Both amounts are stored exactly as read from the row, with no check that the floor lies
     * below the ceiling.
     */
    private BigDecimal capitalceiling;
    private BigDecimal capitalFloor;
    private String description;
    /**
     * Set to 0 by convertTreeNodes when the row has no member reference.
     */
    private Long memberId;

    public CashFlowTreeNodeDTO(Long id, Long parentId, BigDecimal capitalceiling, BigDecimal capitalFloor, String description, Long memberId) {
        this.id = id;
        this.parentId = parentId;
        this.capitalceiling = capitalceiling;
        this.capitalFloor = capitalFloor;
        this.description = description;
        this.memberId = memberId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public BigDecimal getCapitalceiling() {
        return capitalceiling;
    }

    public void setCapitalceiling(BigDecimal capitalceiling) {
        this.capitalceiling = capitalceiling;
    }

    public BigDecimal getCapitalFloor() {
        return capitalFloor;
    }

    public void setCapitalFloor(BigDecimal capitalFloor) {
        this.capitalFloor = capitalFloor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    /**
     * 动态对象转树节点
     */
    public static List<CashFlowTreeNodeDTO> convertTreeNodes(DynamicObjectCollection entry) {

        List<CashFlowTreeNodeDTO> nodes = new ArrayList<>();
        for (DynamicObject row : entry) {
            DynamicObject member = row.getDynamicObject("member");
            // A missing member reference yields 0L instead of null, so nodes built here always
            // carry a non-null memberId. The id is read from the member object's "id" field, not
            // from the row.
            Long memberId = EmptyUtil.isNoEmpty(member) ? member.getLong("id") : 0L;
            // Each row maps one-to-one to a node, and the list keeps entry order, so index i of
            // the result matches row i of the entry.
            nodes.add(
                    new CashFlowTreeNodeDTO(row.getLong("id"),
                            row.getLong("pid"),
                            row.getBigDecimal("capitalceiling"),
                            row.getBigDecimal("capitalfloor"),
                            row.getString("description"),
                            memberId
                    ));
        }
        return nodes;
    }
}
