/*
 * Converts a formula between its saved JSON text and an object holding the display text and the
 * computed expression, both through fastjson.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 预测模型项目的公式（cff_predictionmodel.items_inputmodel_real_tag 中保存的 JSON）：
 * 公式的显示值及以科目 id 表示的计算表达式
 */
public class InputModelSubjectFormulaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expressionDesc;
    private String expression;

    /** 保存的 JSON 对应的公式，为空时为 null */
    public static InputModelSubjectFormulaDTO getInstance(String json) {
        // Null or empty input returns null without reaching the parser, so callers must check the
        // result for null before use.
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, InputModelSubjectFormulaDTO.class);
    }

    public static String getFormulaSaveJson(String expressionDesc, String expression) {
        // Both strings are stored as given, nulls included; the return value is this temporary
        // object rendered as JSON.
        InputModelSubjectFormulaDTO formula = new InputModelSubjectFormulaDTO();
        formula.setExpressionDesc(expressionDesc);
        formula.setExpression(expression);
        return JSON.toJSONString(formula);
    }

    public String getExpressionDesc() {
        return expressionDesc;
    }

    public void setExpressionDesc(String expressionDesc) {
        this.expressionDesc = expressionDesc;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
