/*
 * Serves as a map key naming one combination of dimension members. equals and hashCode come from
 * the whole map, and map equality ignores order, so {1=10, 2=20} equals {2=20, 1=10}. The hash
 * changes when entries change, so a bean must not be altered after it is used as a key; copy()
 * gives one that is safe to change. setDimValueMap turns numeric member ids into Long, because
 * Integer 10 and Long 10 are not equal, and beans read back from JSON would otherwise miss beans
 * built in code.
 */
package kd.tmc.cff.business.dto.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 一组维度成员：维度 id 到成员 id，按加入顺序；两组的维度与成员都相同时相等
 */
public class DimensionInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Long, Object> dimValueMap = new LinkedHashMap<>();

    public DimensionInfoBean copy() {
        DimensionInfoBean copy = new DimensionInfoBean();
        // Entries go into the new bean's own map, so later adds or removes on either bean leave
        // the other unchanged.
        copy.dimValueMap.putAll(dimValueMap);
        return copy;
    }

    /**
     * Returns this so calls can chain. Putting a dimension that is already present replaces its
     * member but keeps its original position.
     */
    public DimensionInfoBean addDimensionInfo(Long dimensionId, Object memberId) {
        dimValueMap.put(dimensionId, memberId);
        return this;
    }

    public void removeDimensionInfo(Long dimensionId) {
        dimValueMap.remove(dimensionId);
    }

    public Object getMemberByDimensionId(Long dimensionId) {
        return dimValueMap.get(dimensionId);
    }

    /**
     * Both list getters build fresh lists and are kept out of JSON, so only dimValueMap is
     * written.
     */
    @JSONField(serialize = false)
    public List<Long> getDimensionIdList() {
        return new ArrayList<>(dimValueMap.keySet());
    }

    @JSONField(serialize = false)
    public List<Object> getMemberIdList() {
        return new ArrayList<>(dimValueMap.values());
    }

    /**
     * containsValue uses equals, so a Long id does not match an Integer value stored through
     * addDimensionInfo.
     */
    public boolean containsMemberId(Long memberId) {
        return dimValueMap.containsValue(memberId);
    }

    /**
     * Returns the live map, so changes made through it alter equality and hash.
     */
    public Map<Long, Object> getDimValueMap() {
        return dimValueMap;
    }

    /** 成员 id 读回时为 Long */
    public void setDimValueMap(LinkedHashMap<Long, Object> dimValueMap) {
        // Builds a new map instead of keeping the argument, so the caller's map is not held.
        // Non-number members are stored unchanged.
        this.dimValueMap = new LinkedHashMap<>();
        dimValueMap.forEach((dimId, memberId) -> this.dimValueMap.put(dimId,
                memberId instanceof Number ? (Object) ((Number) memberId).longValue() : memberId));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimensionInfoBean && Objects.equals(dimValueMap, ((DimensionInfoBean) o).dimValueMap);
    }

    @Override
    public int hashCode() {
        return dimValueMap.hashCode();
    }

    @Override
    public String toString() {
        return dimValueMap.toString();
    }
}
