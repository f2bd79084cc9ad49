/*
 * Fills in the derived figures of a prediction report for every period in scope and returns a copy
 * of the input data with the computed cells added. calculateForMultiValue splits the cells into
 * groups that differ only in subject and period, pools every value name, and builds one Cells view
 * for each group, value name and period. Cells reads and writes cells in the shared result map,
 * and Expression parses formula text and asks Cells for each referenced subject. Periods are
 * walked in period-scope order, and each period's opening subjects are seeded from the previous
 * period before its items are computed, so formulas and sums see them.
 */
package kd.tmc.cff.business.service.formula.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO.PredictionItem;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;

/**
 * 报表计算：按预测模型，逐期算出汇总项（下级项目之和）与公式项（[项目 id] 的四则运算），期初项目取上期期末
 * （本期没有数时，或要求以上期期末推本期期初时）。
 * 每组维度成员（除预测项目、期间外相同的数为一组）、每个值名各算一遍；缺数的项目按 0 参与运算，全缺时仍为空
 */
public class ReportCalculateServiceImpl {

    public ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> calculateForMultiValue(ReportCalculateDTO dto) {
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> result = new ConcurrentHashMap<>();
        // Each inner value map is copied into a new ConcurrentHashMap, so values written into
        // result do not reach the maps held by the DTO; input cells stay and computed ones are
        // added or overwritten.
        dto.getDataMap().forEach((bean, values) -> result.put(bean, new ConcurrentHashMap<>(values)));
        Long subjectDimId = dto.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        Long periodDimId = dto.getSystem().getMainDimensionByDimType(DimensionType.PERIOD).getId();
        Set<DimensionInfoBean> groups = new LinkedHashSet<>();
        Set<String> valueNames = new LinkedHashSet<>();
        // A group key is a cell key without its subject and period; for example subject A in
        // period 1 and subject B in period 2 of the same other members share one group. Every
        // group is computed for every pooled value name, even names it has no data under.
        result.forEach((bean, values) -> {
            DimensionInfoBean group = bean.copy();
            group.removeDimensionInfo(subjectDimId);
            group.removeDimensionInfo(periodDimId);
            groups.add(group);
            valueNames.addAll(values.keySet());
        });
        Map<Long, Long> endByBegin = endByBegin(dto.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS));
        for (DimensionInfoBean group : groups) {
            for (String valueName : valueNames) {
                // previous stays null for the first period in scope, so that period keeps its own
                // opening values.
                Long previous = null;
                for (Long period : dto.getPeriodScope()) {
                    Cells cells = new Cells(dto.getModelDTO(), result, group, valueName, subjectDimId, periodDimId, period);
                    for (Map.Entry<Long, Long> beginEnd : endByBegin.entrySet()) {
                        // From the second period on, an opening subject takes the previous
                        // period's closing value when isNeedCalcBeginEndPeriod is set, otherwise
                        // only when it has no value of its own. For example, closing 100 in period
                        // 1 and no opening in period 2 gives an opening of 100 in period 2. The
                        // closing value goes through value on a Cells for the previous period, so
                        // a summary or formula closing subject is computed rather than just read,
                        // and a null closing value writes nothing.
                        if (previous != null && (dto.isNeedCalcBeginEndPeriod() || cells.get(beginEnd.getKey()) == null)) {
                            cells.put(beginEnd.getKey(), new Cells(dto.getModelDTO(), result, group, valueName, subjectDimId, periodDimId, previous)
                                    .value(beginEnd.getValue()));
                        }
                    }
                    // Every prediction item is computed once per period; items already reached
                    // through a sum or formula come from the cache in this Cells.
                    dto.getModelDTO().getPredictionItemList().forEach(item -> cells.value(item.getSubjectId()));
                    previous = period;
                }
            }
        }
        return result;
    }

    /** 期初项目 -> 以其为对方项目的期末项目 */
    private static Map<Long, Long> endByBegin(Dimension subjectDim) {
        Map<Long, Long> endByBegin = new HashMap<>();
        for (AccountMember account : subjectDim.getAllDimMemberList(AccountMember.class)) {
            // Only closing-direction subjects with an associated subject make an entry, keyed by
            // the associated subject's id; two closing subjects naming the same one leave the
            // later in member order.
            if (account.getPeriodDirection() == PeriodDirection.ENDING && account.getAssociateAccount() != null) {
                endByBegin.put(account.getAssociateAccount().getId(), account.getId());
            }
        }
        return endByBegin;
    }

    /** 一组维度成员在一个期间、一个值名下的各预测项目的数；算出的汇总项与公式项写回结果 */
    private static class Cells {

        private final PredictionModelDTO model;
        private final ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> result;
        private final DimensionInfoBean group;
        private final String valueName;
        private final Long subjectDimId;
        private final Long periodDimId;
        private final Long period;
        /**
         * Results finished in this Cells, null results included, keyed by subject id.
         */
        private final Map<Long, BigDecimal> done = new HashMap<>();
        /**
         * Subjects whose computation has started; meeting one again before it is finished marks a
         * circular reference.
         */
        private final Set<Long> calculating = new LinkedHashSet<>();

        Cells(PredictionModelDTO model, ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> result, DimensionInfoBean group,
              String valueName, Long subjectDimId, Long periodDimId, Long period) {
            this.model = model;
            this.result = result;
            this.group = group;
            this.valueName = valueName;
            this.subjectDimId = subjectDimId;
            this.periodDimId = periodDimId;
            this.period = period;
        }

        /**
         * Builds the key of one cell by adding the subject and this period to the group's members.
         */
        private DimensionInfoBean bean(Long subjectId) {
            return group.copy().addDimensionInfo(subjectDimId, subjectId).addDimensionInfo(periodDimId, period);
        }

        /**
         * Null both when the cell is absent and when it has no value under this value name.
         */
        BigDecimal get(Long subjectId) {
            Map<String, BigDecimal> values = result.get(bean(subjectId));
            return values == null ? null : values.get(valueName);
        }

        /**
         * Null is never written, so a sum or formula without data leaves the cell as it was.
         */
        void put(Long subjectId, BigDecimal value) {
            if (value != null) {
                result.computeIfAbsent(bean(subjectId), key -> new ConcurrentHashMap<>()).put(valueName, value);
            }
        }

        /** 项目的数：汇总项、公式项按模型算出（循环引用的项目取原数），其他项目取原数 */
        BigDecimal value(Long subjectId) {
            // A finished subject returns its cached value; one that is started but not finished is
            // further up the call chain, so its stored cell value is returned instead of
            // recursing, which ends cycles such as A = [B] and B = [A].
            if (done.containsKey(subjectId) || !calculating.add(subjectId)) {
                return done.containsKey(subjectId) ? done.get(subjectId) : get(subjectId);
            }
            // The first prediction item with this subject id decides how it is computed; a subject
            // with no item keeps its stored value.
            PredictionItem item = model.getPredictionItemList().stream().filter(i -> Objects.equals(i.getSubjectId(), subjectId)).findFirst().orElse(null);
            BigDecimal value = get(subjectId);
            if (item != null && PredictionInputTypeEnum.isSummaryTerm(item.getPredictionInputType())) {
                // With all children null the sum is null, which is returned and cached while the
                // stored cell is left unchanged.
                value = sum(item.getChildrenItem());
                put(subjectId, value);
            } else if (item != null && item.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                InputModelSubjectFormulaDTO formula = InputModelSubjectFormulaDTO.getInstance(item.getInputModel());
                // A formula item without an expression keeps its stored value.
                if (formula != null && formula.getExpression() != null) {
                    value = new Expression(formula.getExpression(), this).evaluate();
                    put(subjectId, value);
                }
            }
            // Caching on every path means a subject is computed at most once per period, group and
            // value name.
            done.put(subjectId, value);
            return value;
        }

        private BigDecimal sum(List<PredictionItem> children) {
            BigDecimal sum = null;
            for (PredictionItem child : children) {
                BigDecimal value = value(child.getSubjectId());
                // Null children are skipped: children 5, null and 3 give 8, and all-null children
                // give null.
                sum = value == null ? sum : sum == null ? value : sum.add(value);
            }
            return sum;
        }
    }

    /** 公式：数、[项目 id]、括号与 + - * /；任一项目有数时结果为数，否则为空 */
    private static class Expression {

        private final String text;
        private final Cells cells;
        private int pos;
        /**
         * Set once any bracketed reference has a value; a formula made only of numbers therefore
         * also evaluates to null.
         */
        private boolean anyValue;

        Expression(String text, Cells cells) {
            this.text = text;
            this.cells = cells;
        }

        BigDecimal evaluate() {
            BigDecimal value = sum();
            // For "[1] + 2" with subject 1 empty the sum is 2, but anyValue is false, so null is
            // returned.
            return anyValue ? value : null;
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            // Left-associative: "8 - 2 - 1" gives 5.
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                BigDecimal right = product();
                value = op == '+' ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                pos++;
                BigDecimal right = factor();
                // Multiplication and division bind tighter than + and -, so "2 + 3 * 4" gives 14;
                // dividing by zero yields zero, and quotients are rounded to 16 significant digits
                // by MathContext.DECIMAL64.
                value = op == '*' ? value.multiply(right) : right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, MathContext.DECIMAL64);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = peek();
            // A leading sign applies to the next factor only, so "-2 * 3" is (-2) * 3.
            if (c == '-' || c == '+') {
                pos++;
                BigDecimal value = factor();
                return c == '-' ? value.negate() : value;
            }
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                // Steps over one character after the inner sum, taken as the closing parenthesis.
                pos++;
                return value;
            }
            if (c == '[') {
                int close = text.indexOf(']', pos);
                // The text between '[' and the next ']' is trimmed and read as a subject id; an
                // empty subject counts as zero in the arithmetic.
                BigDecimal value = cells.value(Long.valueOf(text.substring(pos + 1, close).trim()));
                pos = close + 1;
                anyValue |= value != null;
                return value == null ? BigDecimal.ZERO : value;
            }
            // Any other factor is a run of digits and dots read as a BigDecimal literal.
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            // Skips whitespace and returns the next character without consuming it, or char 0 at
            // the end, which matches no operator and ends the loops.
            return pos < text.length() ? text.charAt(pos) : 0;
        }
    }
}
