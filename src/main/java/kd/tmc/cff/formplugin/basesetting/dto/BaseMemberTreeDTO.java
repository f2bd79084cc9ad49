/*
 * Builds a parent/child tree of member nodes from platform dynamic objects and can flatten it back
 * to a list. convertToBaseMemberTree sorts the records by their "level" field and turns each one
 * into a node through getInstanceFormDynamicObject. It then links each node under a parent it has
 * already seen, using an id-to-node map that lives only for that call. flatTree walks the finished
 * tree depth-first, parents before children. The level sort is what makes a single pass work,
 * because a parent must be converted before any of its children.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

public class BaseMemberTreeDTO {

    private Long id;

    /**
     * Holds 0 when the source record has no parent reference; it is never left null by
     * getInstanceFormDynamicObject.
     */
    private Long parentId;

    private String number;

    private String name;

    private int level;

    private boolean isLeaf;

    /**
     * Stays null until convertToBaseMemberTree attaches a first child, so readers must treat null
     * as meaning no children.
     */
    private List<BaseMemberTreeDTO> children;

    public BaseMemberTreeDTO() {
    }

    public BaseMemberTreeDTO(Long id, Long parentId, String number, String name, int level, boolean isLeaf) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.level = level;
        this.isLeaf = isLeaf;
    }

    /**
     * 由动态对象创建树节点对象，要求动态对象存在父节点字段。
     * @param dynamicObject 动态对象
     * @return 创建的树节点对象
     */
    public static BaseMemberTreeDTO getInstanceFormDynamicObject(DynamicObject dynamicObject) {
        // The record must carry a "parent" reference field; a null reference means the record is
        // at the top of the tree.
        DynamicObject parentObject = dynamicObject.getDynamicObject("parent");
        // The primary key is cast to Long, so a record whose key is of another type fails here
        // with a ClassCastException.
        Long id =(Long) dynamicObject.getPkValue();
        Long parentId = 0L;
        if (Objects.nonNull(parentObject)) {
            parentId = (Long)parentObject.getPkValue();
        }
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        int level = dynamicObject.getInt("level");
        boolean isLeaf = dynamicObject.getBoolean("isleaf");
        return new BaseMemberTreeDTO(id, parentId, number, name, level, isLeaf);
    }


    // region GETTER & SETTER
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

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public List<BaseMemberTreeDTO> getChildren() {
        return children;
    }

    public void setChildren(List<BaseMemberTreeDTO> children) {
        this.children = children;
    }
    // endregion

    /**
     * 将动态对象列表按层级转化为树列表，返回的列表只包含根节点，下级节点挂在各自父节点的children中。
     *
     * @param dynamicObjects 动态对象列表
     * @return 转化后的树列表
     */
    public static List<BaseMemberTreeDTO> convertToBaseMemberTree(Collection<DynamicObject> dynamicObjects) {
        List<BaseMemberTreeDTO> baseMemberTreeList = new ArrayList<>(dynamicObjects.size());
        // The comparator resolves to the private static getLevel(DynamicObject), so records are
        // ordered by ascending "level". Because the stream sort is stable, siblings keep the order
        // they had in the input.
        List<DynamicObject> dynamicObjectList = dynamicObjects.stream().sorted(Comparator.comparing(BaseMemberTreeDTO::getLevel)).collect(Collectors.toList());
        Map<Long, BaseMemberTreeDTO> baseMemberTreeMap = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            BaseMemberTreeDTO treeNode = getInstanceFormDynamicObject(dynamicObject);
            Long parentId = treeNode.getParentId();
            // 父节点为空的是根节点
            if (EmptyUtil.isEmpty(parentId)) {
                baseMemberTreeList.add(treeNode);
            }
            // A node is linked only when its parent was registered earlier in the sorted pass. A
            // node whose parent is absent from the input ends up neither linked nor returned,
            // unless its parent id is empty.
            if (baseMemberTreeMap.containsKey(parentId)) {
                BaseMemberTreeDTO parentNode = baseMemberTreeMap.get(parentId);
                List<BaseMemberTreeDTO> children = parentNode.getChildren();
                // The children list is created on first use, so leaf nodes keep children null
                // rather than an empty list.
                if (CollectionUtils.isEmpty(children)) {
                    children = new ArrayList<>(4);
                    parentNode.setChildren(children);
                }
                children.add(treeNode);
            }
            // The node is registered after linking so that later, deeper nodes can find it; a
            // repeated id replaces the earlier entry for all later lookups.
            baseMemberTreeMap.put(treeNode.getId(), treeNode);
        }
        return baseMemberTreeList;
    }

    /**
     * 将树状结构转化为平铺结构
     * @param baseMemberTree 树状结构
     * @param baseMemberTreeDTO 当前树节点
     */
    public static void flatTree(List<BaseMemberTreeDTO> baseMemberTree, BaseMemberTreeDTO baseMemberTreeDTO) {
        // 先添加自己
        baseMemberTree.add(baseMemberTreeDTO);
        // 再添加儿子
        List<BaseMemberTreeDTO> children = baseMemberTreeDTO.getChildren();
        // The walk is pre-order: a root A whose children are B (which has child C) and D appends
        // A, B, C, D. It appends to the caller's list and takes one root at a time, so callers
        // loop over the roots themselves.
        if (EmptyUtil.isNoEmpty(children)) {
            for (BaseMemberTreeDTO child : children) {
                flatTree(baseMemberTree, child);
            }
        }
    }

    /**
     * 获取 动态对象 中的 level 字段
     * 主要是为了在将动态对象转化为树对象时，获得转化顺序，必须保证父节点先于子节点转化，否则
     * 无法把非根节点添加到父节点下。
     *
     * @param dynamicObject 动态对象
     * @return level字段值
     */
    private static int getLevel(DynamicObject dynamicObject) {
        // Used only as the sort key in convertToBaseMemberTree.
        return dynamicObject.getInt("level");
    }
}
