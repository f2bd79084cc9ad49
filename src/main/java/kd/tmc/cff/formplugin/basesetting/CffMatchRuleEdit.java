/*
 * Runs the match-rule edit form. It limits the lookup lists of three base-data fields and enables
 * each row's member cell only for certain cash-flow dimensions. It also clears dependent fields
 * when the business bill, fetch purpose, match-rule switch or subject match rule changes.
 * registerListener must run first so that the single beforeF7Select dispatcher receives events
 * from all three fields. Both afterBindData and a fetch-purpose change call deleteDetailFieldRule,
 * which drops entry rows not typed cff_dimension for the forecast, practical and execute-control
 * purposes.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 匹配规则编辑插件。
 *
 */
public class CffMatchRuleEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Routes lookups on businessbill, entry_defmember and subjectmatchrule to this same instance,
     * so beforeF7Select must tell them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizBillEdit = this.getControl("businessbill");
        bizBillEdit.addBeforeF7SelectListener(this);

        BasedataEdit defMemberEdit = this.getControl("entry_defmember");
        defMemberEdit.addBeforeF7SelectListener(this);

        BasedataEdit subjectMatchRuleEdit = this.getControl("subjectmatchrule");
        subjectMatchRuleEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 数据绑定事件。
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        // 是否从数据库加载的已有数据
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        String enable = (String) this.getModel().getValue("enable");
        // Locking applies only when the record was loaded from the database and enable holds "1";
        // a new record is never locked here, whatever enable holds.
        boolean isDisable = fromDatabase && EmptyUtil.equals(enable, "1");

        // 如果是禁用状态，禁用“启用匹配规则”按钮，禁用“主体匹配规则”字段
        if (isDisable) {
            TmcViewInputHelper.registerDisableStatus(getView(), "ismatchrule", "subjectmatchrule");
        }

        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // With no rows the method returns before deleteDetailFieldRule, so that cleanup is skipped
        // as well.
        if (entryRowCount <= 0) {
            return;
        }

        // Collects the keys of dimension details only from rows typed cff_dimension, skipping
        // empty details, so one cached load fetches every dimension the loop below needs.
        List<Object> dimensionIds = this.getModel().getEntryEntity("entryentity").stream()
                .filter(v -> EmptyUtil.equals(v.getString("entry_dimensiontype"), "cff_dimension"))
                .map(v -> v.getDynamicObject("entry_dimensiondetail"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        // 维度为现金流量维度，且维度基础资料属于可选类型时，才可编辑“成员”字段
        Map<Object, DynamicObject> dimensionMap = TmcDataServiceHelper.loadFromCache(
                "cff_dimension",
                "basedata",
                new QFilter[]{new QFilter("id", "in", dimensionIds)});

        // These are the basedata values of the subject, settlement type, company and custom
        // dimension types; any other basedata value leaves the member cell locked.
        List<String> enableDims = Arrays.asList(
                DimensionType.SUBJECTS.getNumber(),
                DimensionType.SETTLEMENT_TYPE.getNumber(),
                DimensionType.COMPANY.getNumber(),
                DimensionType.CUSTOM.getNumber()
        );

        // Every row gets an explicit setEnable, so rows not typed cff_dimension end up locked
        // because isEnable stays false. For example, a cff_dimension row whose dimension has the
        // company number as basedata becomes editable on an unlocked record but stays disabled on
        // a locked one.
        for (int i = 0; i < entryRowCount; i++) {
            boolean isEnable = false;
            String detailType = (String) this.getModel().getValue("entry_dimensiontype", i);
            if (EmptyUtil.equals(detailType, "cff_dimension")) {
                DynamicObject dimension = (DynamicObject) this.getModel().getValue("entry_dimensiondetail", i);
                dimension = EmptyUtil.isEmpty(dimension) ? null : dimensionMap.get(dimension.getPkValue());
                if (EmptyUtil.isEmpty(dimension)) {
                    // An empty dimension, or one missing from the cache result, is skipped with no
                    // setEnable call, so that row's member cell keeps its current state.
                    continue;
                }
                String baseData = dimension.getString("basedata");
                isEnable = enableDims.contains(baseData) && !isDisable;
            }
            this.getView().setEnable(isEnable, i, "entry_defmember");
        }
        // Runs after the enable loop, so the row indexes passed to setEnable refer to the rows as
        // they were before any deletion.
        deleteDetailFieldRule();
    }

    /**
     * Dispatches by property name; a lookup on any other property passes through with its list
     * unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        if (EmptyUtil.equals(propName, "businessbill")) {
            handleBizBillF7Select(evt);
        } else if (EmptyUtil.equals(propName, "entry_defmember")) {
            handleDefMemberF7select(evt);
        } else if (EmptyUtil.equals(propName, "subjectmatchrule")) {
            handleSubjectMatchRuleF7Select(evt);
        }
    }

    /**
     * A fetchpurpose change removes non-cash-flow rows for the purposes handled in
     * deleteDetailFieldRule and resets ismatchrule to false through setValWithoutDataChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (EmptyUtil.equals(propName, "businessbill")) {
            handleBizBillPropChange();
        } else if (EmptyUtil.equals(propName, "fetchpurpose")){
            //数据获取用途
            deleteDetailFieldRule();
            //是否启用匹配规则
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ismatchrule", false);
        } else if (EmptyUtil.equals(propName, "ismatchrule")) {
            handleIsMatchRulePropChange();
        } else if (EmptyUtil.equals(propName, "subjectmatchrule")) {
            handleSubjectMatchRulePropChange();
        }
    }

    /**
     * For the practical purpose, the list shows bill-form models from the cas app or from any app
     * in the TMC cloud, and the method returns before the number filter. setFilter replaces the
     * list filter rather than adding to its QFilters.
     */
    private void handleBizBillF7Select(BeforeF7SelectEvent evt) {
        String fetchPurPose = (String) this.getModel().getValue("fetchpurpose");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if (EmptyUtil.equals(fetchPurPose, MatchRuleFetchPurposeEnum.PRACTICAL.getCode())) {
            QFilter qFilter = new QFilter("modeltype", "=", "BillFormModel");
            qFilter.and(new QFilter("bizappid.number", "=", "cas").or(new QFilter("bizappid.bizcloud.number", "=", "TMC")));
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }

        // Forecast uses "in", allowing only fbd_predict_biz_data and cff_inoutcollect; every other
        // purpose uses "not in", excluding exactly those two.
        String compareStr = MatchRuleFetchPurposeEnum.isForecast(fetchPurPose) ? "in" : "not in";
        QFilter filter = new QFilter("number", compareStr, new String[]{"fbd_predict_biz_data", "cff_inoutcollect"});
        showParameter.getListFilterParameter().setFilter(filter);
    }

    private void handleDefMemberF7select(BeforeF7SelectEvent evt) {
        // The entry's current row is the row whose member cell opened the lookup.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("entry_dimensiondetail", rowIndex);

        // 根据维度筛选现金流量项目
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if (EmptyUtil.isEmpty(dimension)) {
            // When that row has no dimension, the list is limited to id 0 instead of being left
            // unfiltered.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
            return;
        }
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", dimension.getLong("id")));
    }

    /**
     * Cancels the lookup with a tip when no business bill is set. Otherwise it adds a filter so
     * that only rules sharing this form's business bill and bodysys are offered.
     */
    private void handleSubjectMatchRuleF7Select(BeforeF7SelectEvent evt) {
        DynamicObject businessBill = (DynamicObject) this.getModel().getValue("businessbill");
        if (EmptyUtil.isEmpty(businessBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“业务单据”。", "CffMatchRuleEdit_0", "tmc-cff-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        QFilter qFilter = new QFilter("businessbill", "=", businessBill.getPkValue())
                .and(new QFilter("bodysys", "=", bodySys.getPkValue()));

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * The three applycondition fields are cleared only for fbd_predict_biz_data. subjectmatchrule
     * is cleared on every bill change because its lookup list is filtered by the business bill.
     */
    private void handleBizBillPropChange() {
        // 选择“预测业务单据”时，清空“应用条件”
        DynamicObject bizBill = (DynamicObject) this.getModel().getValue("businessbill");
        if (null != bizBill && EmptyUtil.equals(bizBill.getString("number"), "fbd_predict_biz_data")) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applycondition", null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applycondition_real", null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applycondition_real_TAG", null);
        }

        // 单据字段变化，清空“主体匹配规则”
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "subjectmatchrule", null);
    }

    /**
     * Clears the rule only when the switch is turned on; turning it off keeps the current subject
     * match rule.
     */
    private void handleIsMatchRulePropChange() {
        // 启用匹配规则时，清空主体匹配规则。
        boolean isMatchRule = (boolean) this.getModel().getValue("ismatchrule");
        if (isMatchRule) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "subjectmatchrule", null);
        }
    }

    /**
     * Acts only when a rule is chosen; clearing the field does nothing. It loads the dimensions of
     * the form's bodysys, takes the first one of subject type, and writes the rule's defsubject
     * into the first row whose dimension id matches and whose member is empty. At most one row is
     * set, and filled member cells are never overwritten.
     */
    private void handleSubjectMatchRulePropChange() {
        DynamicObject subjectMatchRule = (DynamicObject) this.getModel().getValue("subjectmatchrule");
        if (EmptyUtil.isNoEmpty(subjectMatchRule)) {
            DynamicObject defSubject = subjectMatchRule.getDynamicObject("defsubject");

            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            List<Dimension> dimensions = DimensionRepository.loadDimensions(new QFilter("bodysystem", "in", bodySys.getLong("id")));
            Dimension subjectDim = dimensions.stream().filter(v -> v.getDimType() == DimensionType.SUBJECTS).findFirst().get();

            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject dimension = (DynamicObject) this.getModel().getValue("entry_dimensiondetail", i);
                DynamicObject defMember = (DynamicObject) this.getModel().getValue("entry_defmember", i);

                if (EmptyUtil.isNoEmpty(dimension) && dimension.getLong("id") == subjectDim.getId() && EmptyUtil.isEmpty(defMember)) {
                    this.getModel().setValue("entry_defmember", defSubject, i);
                    break;
                }
            }
        }
    }

    /**
    *@description 预测、实时、执行监控，删除分录维度信息中除现金流量分录
    */
    private void deleteDetailFieldRule() {
        String fetchPurPose = (String) this.getModel().getValue("fetchpurpose");
        boolean onlyCashFlowDims = MatchRuleFetchPurposeEnum.isExecuteControl(fetchPurPose)
                || MatchRuleFetchPurposeEnum.isForecast(fetchPurPose)
                || MatchRuleFetchPurposeEnum.isPractical(fetchPurPose);
        if(onlyCashFlowDims) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if(EmptyUtil.isEmpty(entryEntity)) {
                return;
            }
            // Indexes are collected first and deleted in one call, so a deletion cannot shift rows
            // that are still to be checked. For example, rows typed [cff_dimension, X,
            // cff_dimension, Y] give indexes 1 and 3.
            List<Integer> delIdxArr = new ArrayList<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                if(!EmptyUtil.equals(entryEntity.get(i).getString("entry_dimensiontype"),"cff_dimension")) {
                    delIdxArr.add(i);
                }
            }
            if(EmptyUtil.isEmpty(delIdxArr)) {
                return;
            }
            this.getModel().deleteEntryRows("entryentity", delIdxArr.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
