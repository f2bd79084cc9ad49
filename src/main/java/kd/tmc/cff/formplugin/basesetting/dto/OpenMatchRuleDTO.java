/*
 * Serializable parameter object that carries a match-rule operation's settings between forms. It
 * holds the entity type and dimension member map id given as input, the dimension id and name, and
 * a mapping relation. It also holds the first and second business fields of the page with their
 * display names, plus the property field to match. It only stores values: nothing is checked or
 * defaulted, so any field left unset stays null.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import java.io.Serializable;

/*
   存储传递 操作 参数
 */
public class OpenMatchRuleDTO implements Serializable {
    private String entityType;  // 入参
    /**
     * Paired with dimName; the class does not keep the id and the name consistent, so callers must
     * set both.
     */
    private Long dimId;
    private String dimName;
    /**
     * Stored as a plain string; the class does not interpret or validate its contents.
     */
    private String mapRelation;
    private String businessField;                   // 页面 第一个 业务字段
    private String businessFieldName;               // 名稱
    private String matchProp;                       // 页面 属性 字段
    private String secondBusinessField;             // 页面 第二个 业务字段
    private String secondBusinessFieldName;         // 名稱

    /**
     * Like entityType, this is supplied by the caller rather than filled in from the page fields.
     */
    private Long dimMemberMapId;                    // 入参

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getMapRelation() {
        return mapRelation;
    }

    public void setMapRelation(String mapRelation) {
        this.mapRelation = mapRelation;
    }

    public String getBusinessField() {
        return businessField;
    }

    public void setBusinessField(String businessField) {
        this.businessField = businessField;
    }

    public String getMatchProp() {
        return matchProp;
    }

    public void setMatchProp(String matchProp) {
        this.matchProp = matchProp;
    }

    public String getSecondBusinessField() {
        return secondBusinessField;
    }

    public void setSecondBusinessField(String secondBusinessField) {
        this.secondBusinessField = secondBusinessField;
    }

    public Long getDimMemberMapId() {
        return dimMemberMapId;
    }

    public void setDimMemberMapId(Long dimMemberMapId) {
        this.dimMemberMapId = dimMemberMapId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getBusinessFieldName() {
        return businessFieldName;
    }

    public void setBusinessFieldName(String businessFieldName) {
        this.businessFieldName = businessFieldName;
    }

    public String getSecondBusinessFieldName() {
        return secondBusinessFieldName;
    }

    public void setSecondBusinessFieldName(String secondBusinessFieldName) {
        this.secondBusinessFieldName = secondBusinessFieldName;
    }
}
