/*
 * Describes a prediction model as a list of items, each keyed by a subject id and carrying an
 * input type, an input plan string and child items, plus linked dimensions with their selected
 * member ids. The query methods read only the top-level item list and never descend into
 * childrenItem. Subjects reached only through children are therefore left out. Member-scope
 * lookups read the dimension list, either merged by dimension number or mapped by dimension id.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.cff.common.enums.PredictionInputTypeEnum;

/**
 * 预测模型（cff_predictionmodel）：体系下参与预测的项目（科目）树及各项目的预测方法，
 * 以及关联维度和各维度参与预测的成员范围
 */
public class PredictionModelDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 全部预测项目，按项目集录入的行序，每个项目带着其下级项目 */
    private List<PredictionItem> predictionItemList = new ArrayList<>();
    private List<PredictionDim> predictionDimList = new ArrayList<>();

    public List<PredictionItem> getPredictionItemList() {
        return predictionItemList;
    }

    public void setPredictionItemList(List<PredictionItem> predictionItemList) {
        this.predictionItemList = predictionItemList;
    }

    public List<PredictionDim> getPredictionDimList() {
        return predictionDimList;
    }

    public void setPredictionDimList(List<PredictionDim> predictionDimList) {
        this.predictionDimList = predictionDimList;
    }

    /** 模型中全部项目的科目 */
    public List<Long> getAllSubjectIds() {
        // Keeps list order and duplicates; a null subject id passes through as a null element.
        return predictionItemList.stream().map(PredictionItem::getSubjectId).collect(Collectors.toList());
    }

    /** 预测方法满足条件的项目的科目 */
    public Set<Long> getSubjectIds(Predicate<PredictionInputTypeEnum> inputTypePredicate) {
        // Collecting into a set drops repeated subject ids. The predicate receives the input type
        // as stored, which may be null, so it must cope with null.
        return predictionItemList.stream().filter(item -> inputTypePredicate.test(item.getPredictionInputType()))
                .map(PredictionItem::getSubjectId).collect(Collectors.toSet());
    }

    /** 公式项的项目，按科目 */
    public Map<Long, PredictionItem> getFormulaMap() {
        // LinkedHashMap keeps first-seen order. If two formula items share a subject, the later
        // item replaces the value, but the key keeps its first position.
        Map<Long, PredictionItem> formulaMap = new LinkedHashMap<>();
        for (PredictionItem item : predictionItemList) {
            // Identity comparison on the enum constant; a null input type simply fails the test.
            if (item.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                formulaMap.put(item.getSubjectId(), item);
            }
        }
        return formulaMap;
    }

    /** 编码为该值的关联维度所选的成员，为空时不限成员 */
    public Set<Long> getMemberScopeByDimNumber(String dimNumber) {
        // Members of every dimension whose number matches are merged and duplicates collapse.
        // Through Objects.equals, a null dimNumber matches only dimensions whose number is also
        // null.
        Set<Long> memberIds = new HashSet<>();
        for (PredictionDim dim : predictionDimList) {
            if (Objects.equals(dimNumber, dim.getNumber())) {
                memberIds.addAll(dim.getMemberIds());
            }
        }
        return memberIds;
    }

    /** 各关联维度所选的成员，按维度 id */
    public Map<Long, List<Long>> collectMemberScopeMapByDimId() {
        // A later dimension with the same id overwrites the earlier entry. The stored member list
        // itself goes into the map, so changes made through the map show in the DTO.
        Map<Long, List<Long>> memberScopeMap = new LinkedHashMap<>();
        for (PredictionDim dim : predictionDimList) {
            memberScopeMap.put(dim.getDimId(), dim.getMemberIds());
        }
        return memberScopeMap;
    }

    /**
     * 预测项目：项目集录入的一行，以其科目为标识
     */
    public static class PredictionItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long subjectId;
        private PredictionInputTypeEnum predictionInputType;
        /** 录入方案：公式项为公式 JSON，期初余额为期初取值规则 id（逗号分隔） */
        private String inputModel;
        private List<PredictionItem> childrenItem = new ArrayList<>();

        public Long getId() {
            // Returns the subject id, the same value as getSubjectId, so an item's identity is its
            // subject.
            return subjectId;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public PredictionInputTypeEnum getPredictionInputType() {
            return predictionInputType;
        }

        public void setPredictionInputType(PredictionInputTypeEnum predictionInputType) {
            this.predictionInputType = predictionInputType;
        }

        public String getInputModel() {
            return inputModel;
        }

        public void setInputModel(String inputModel) {
            this.inputModel = inputModel;
        }

        public List<PredictionItem> getChildrenItem() {
            return childrenItem;
        }

        public void setChildrenItem(List<PredictionItem> childrenItem) {
            this.childrenItem = childrenItem;
        }
    }

    /**
     * 关联维度：体系维度或明细计划字段，及参与预测的成员
     */
    public static class PredictionDim implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long dimId;
        /** 维度编码，明细计划字段为其明细维度类型 */
        private String number;
        /**
         * Boxed Boolean, so it is null until set and unboxing it then would throw.
         */
        private Boolean checkMultiObj;
        private List<Long> memberIds = new ArrayList<>();

        public Long getDimId() {
            return dimId;
        }

        public void setDimId(Long dimId) {
            this.dimId = dimId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Boolean getCheckMultiObj() {
            return checkMultiObj;
        }

        public void setCheckMultiObj(Boolean checkMultiObj) {
            this.checkMultiObj = checkMultiObj;
        }

        public List<Long> getMemberIds() {
            return memberIds;
        }

        public void setMemberIds(List<Long> memberIds) {
            this.memberIds = memberIds;
        }
    }
}
