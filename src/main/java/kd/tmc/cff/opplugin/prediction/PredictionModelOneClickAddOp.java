/*
 * Fills the new prediction model in place from the system named in the option. It first checks
 * that the system exists and has no model yet. It then walks the system's enabled subject tree
 * depth first, adding one item row per subject with a type from defaultInputType, and finally adds
 * one related-dimension row per remaining dimension.
 */
package kd.tmc.cff.opplugin.prediction;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.PeriodDirectionEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.WaysEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.formplugin.basesetting.dto.BaseMemberTreeDTO;
import kd.tmc.cff.utils.SystemIdUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 预测模型一键新增（oneclickadd）：为选项 bodysys.id 的体系建立预测模型，取界面新增时的默认值：
 * 体系下全部可用的预测项目按科目树录入并给出默认预测方法（公式项带出科目公式），关联维度为体系下
 * 除预测项目、度量外的维度；每个体系只能有一个预测模型
 */
public class PredictionModelOneClickAddOp extends AbstractOperationServicePlugIn {

    /**
     * ways, beginorendmark, isleaf, formula and formulavalue_tag are read below; the other fields
     * are loaded with them.
     */
    private static final String MEMBER_FIELDS = "id,number,name,level,parent,isleaf,ways,beginorendmark,formula,formulavalue_tag";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long systemId = SystemIdUtil.getSystemId(getOption().getVariableValue("bodysys.id"));
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "cff_bodysysmanage", "id,number,name");
        // An id that loads no system stops here with the select-a-system message.
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请选择体系过滤条件。", "PredictionModelList_1", "tmc-cff-formplugin"));
        // Checked before anything is filled, so a second model for the same system is refused.
        if (QueryServiceHelper.exists("cff_predictionmodel", new QFilter("bodysys", "=", systemId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("当前体系已存在“预测模型”记录，请选择对应记录进行修改。", "PredictionModelPlugin_8", "tmc-cff-formplugin"));
        }
        DynamicObject model = e.getDataEntities()[0];
        model.set("bodysys", system);
        model.set("number", system.getString("number"));
        // The system name fills the %s of the localized pattern.
        model.set("name", String.format(ResManager.loadKDString("%s预测模型", "PredictionModelOneClickAddOp_0", "tmc-cff-opplugin"), system.getString("name")));
        // Only enabled subject members of this system, keyed by primary key and ordered by
        // sortcode.
        Map<Object, DynamicObject> subjects = BusinessDataServiceHelper.loadFromCache("cff_member", MEMBER_FIELDS,
                new QFilter[] {new QFilter("bodysysmanage", "=", systemId), new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}, "sortcode");
        DynamicObjectCollection items = model.getDynamicObjectCollection("items_treeentry");
        for (BaseMemberTreeDTO root : BaseMemberTreeDTO.convertToBaseMemberTree(subjects.values())) {
            // Top-level subjects get parent row id 0, which marks a root row.
            addItem(items, root, 0L, subjects);
        }
        DynamicObjectCollection dims = model.getDynamicObjectCollection("relateddim_entry");
        // Every dimension of the system except those based on subject or metric becomes a related
        // dimension.
        for (DynamicObject dim : BusinessDataServiceHelper.loadFromCache("cff_dimension", "id,number,basedata",
                new QFilter[] {new QFilter("bodysystem", "=", systemId),
                        new QFilter("basedata", "not in", new String[] {DimsionEnums.SUBJECT.getNumber(), DimsionEnums.METRIC.getNumber()})}).values()) {
            DynamicObject row = dims.addNew();
            row.set("relateddim_dimbdtype", "cff_dimension");
            row.set("relateddim_dim", dim);
            row.set("relateddim_dimnumber", dim.getString("number"));
            row.set("relateddim_checkmultiobj", Boolean.TRUE);
        }
    }

    /** 科目及其下级科目依次成行，下级行记上级行的 id */
    private void addItem(DynamicObjectCollection items, BaseMemberTreeDTO node, long parentRowId, Map<Object, DynamicObject> subjects) {
        DynamicObject subject = subjects.get(node.getId());
        DynamicObject row = items.addNew();
        // The row id is generated before save so child rows can already store it as their pid.
        row.set("id", DB.genGlobalLongId());
        row.set("pid", parentRowId);
        row.set("items_subject", subject);
        List<BaseMemberTreeDTO> children = node.getChildren();
        // A node with a null or empty child list counts as having no child rows even if its
        // subject is not a leaf, for instance when no child subject passed the enabled filter.
        PredictionInputTypeEnum inputType = defaultInputType(subject, children == null || children.isEmpty());
        row.set("items_inputtype", inputType.getNumber());
        if (inputType == PredictionInputTypeEnum.FORMULA_TERM) {
            row.set("items_inputmodel", subject.getString("formula"));
            // Formula items carry both the formula text and the save JSON built from it and
            // formulavalue_tag.
            row.set("items_inputmodel_real_tag", InputModelSubjectFormulaDTO.getFormulaSaveJson(subject.getString("formula"), subject.getString("formulavalue_tag")));
        }
        // Pre-order: a parent row comes before its subtree, so A with children A1 and A2 gives
        // rows A, A1, A2.
        for (BaseMemberTreeDTO child : children == null ? Collections.<BaseMemberTreeDTO>emptyList() : children) {
            addItem(items, child, row.getLong("id"), subjects);
        }
    }

    /**
     * 默认预测方法：手工录入、明细上报（及下级未录入的汇总项）为存量收支，期初科目为期初余额；
     * 汇总项、公式项各为本身；其余为存量收支
     */
    private PredictionInputTypeEnum defaultInputType(DynamicObject subject, boolean noChildRow) {
        String way = subject.getString("ways");
        boolean beginning = Objects.equals(subject.getString("beginorendmark"), PeriodDirectionEnum.BEGINNING.getNumber());
        // && binds tighter than ||, so the summary case needs all three: a summary way, a non-leaf
        // subject and no child rows.
        boolean stockWay = Objects.equals(way, WaysEnum.MANUAL_INPUT.getValue()) || Objects.equals(way, WaysEnum.DETAILED_REPORT.getValue())
                || WaysEnum.isSummaryItem(way) && !subject.getBoolean("isleaf") && noChildRow;
        if (stockWay) {
            // The beginning mark matters only here: a stock-way subject with it gets period-begin
            // position, and otherwise stock in/out.
            return beginning ? PredictionInputTypeEnum.PERIOD_BEGIN_POSITION : PredictionInputTypeEnum.STOCK_IN_OUT;
        }
        if (WaysEnum.isSummaryItem(way)) {
            return PredictionInputTypeEnum.SUMMARY_ITEM;
        }
        // For example, a summary item with child rows gets summary item, a formula way gets
        // formula term even with the beginning mark, and any other way falls back to stock in/out.
        return WaysEnum.isFormulaTerm(way) ? PredictionInputTypeEnum.FORMULA_TERM : PredictionInputTypeEnum.STOCK_IN_OUT;
    }
}
