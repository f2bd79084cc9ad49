/*
 * Collects a date range, optional source bills, optional organizations and a cover-update flag,
 * then returns them as JSON to the parent form and closes. The body system id arrives as the
 * custom parameter bodysys and scopes both F7 pickers: source bills are limited to business bills
 * of enabled practical match rules, and organizations to enabled ORG dimension members the current
 * user is authorized for. Confirming runs doValidate first, and an empty organization selection
 * falls back to that same authorized set.
 */
package kd.tmc.cff.formplugin.historyinout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史收付明细同步界面插件
 */
public class HistoryInOutDetailSyncPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Hooks the confirm button and the two F7 fields; beforeF7Select only receives the sourcebill
     * and org events because of these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit sourceBill = (BasedataEdit) this.getControl("sourcebill");
        sourceBill.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date endDate = (Date) this.getModel().getValue("enddate");
        // Seeds the start date from the default end date using DateUtils.getLastMonth with offset
        // 1, the same helper doValidate uses with offset 3 to bound the range.
        this.getModel().setValue("startdate", DateUtils.getLastMonth(endDate, 1));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // Dispatch by field name; any other F7 field opens without an added filter.
        if (EmptyUtil.equals(propName, "sourcebill")) {
            addFilterToSourceBill(event);
        } else if (EmptyUtil.equals(propName, "org")) {
            addFilterToOrg(event);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The && short-circuit means nothing is returned or closed unless the date checks pass;
        // doValidate shows its own tip on failure.
        if (EmptyUtil.equals(key, "btnok") && this.doValidate()) {
            this.closeFormAndReturnData();
        }
    }

    private void closeFormAndReturnData() {
        // The parent receives one JSON object with keys startdate, enddate, sourcebill, org and
        // coverupdate; sourcebill and org are themselves JSON strings nested inside it.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("startdate", this.getModel().getValue("startdate"));
        dataMap.put("enddate", this.getModel().getValue("enddate"));
        DynamicObjectCollection sourceBill = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
        List<String> sourceBillIds = new ArrayList<>();
        // Multi-select basedata rows hold the picked bill under fbasedataid; with nothing picked
        // the list stays empty and serializes to an empty JSON array.
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            sourceBillIds = sourceBill.stream().map(v -> v.getDynamicObject("fbasedataid"))
                    .map(v -> v.getString("id")).collect(Collectors.toList());
        }
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        dataMap.put("sourcebill", SerializationUtils.toJsonString(sourceBillIds));
        List<Long> orgIds;
        // With no org picked, every authorized org of the body system is sent instead, so an empty
        // choice means all permitted orgs rather than none.
        if (EmptyUtil.isNoEmpty(org)) {
            orgIds = org.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
        }else {
            orgIds = getAuthOrgId();
        }
        dataMap.put("org", CffSerializeUtil.serializeJson(orgIds));
        dataMap.put("coverupdate", this.getModel().getValue("coverupdate"));
        this.getView().returnDataToParent(SerializationUtils.toJsonString(dataMap));
        this.getView().close();
    }

    private void addFilterToSourceBill(BeforeF7SelectEvent event) {
        // Long.parseLong below requires bodysys to hold a numeric id string.
        Object bodySysId = getView().getFormShowParameter().getCustomParams().getOrDefault("bodysys", "");
        // Without a body system no match rule applies, so the picker gets an empty id set.
        if (EmptyUtil.isEmpty(bodySysId)) {
            ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", new ArrayList<String>()));
            return;
        }
        // Only enabled match rules whose fetch purpose is PRACTICAL and that belong to this body
        // system contribute bills; rules without a business bill are dropped by the stream filter
        // below.
        Map<Object, DynamicObject> matchRuleMap = TmcDataServiceHelper.loadFromCache("cff_matchrule", "businessbill",
                new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PRACTICAL.getCode()),
                new QFilter("bodysys", "=", Long.parseLong(bodySysId.toString()))});
        // The ids become an id-in filter on the F7 list, so the picker shows only bills referenced
        // by those rules; with no matching rule the filter holds an empty id set.
        List<String> sourceBills = matchRuleMap.values().stream()
                .map(v -> v.getDynamicObject("businessbill"))
                .filter(EmptyUtil::isNoEmpty)
                .map(v -> v.getString("id")).collect(Collectors.toList());
        ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", sourceBills));
    }

    /**
     * Restricts the org picker to the same set getAuthOrgId computes, keeping the picker and the
     * empty-selection fallback in agreement.
     */
    private void addFilterToOrg(BeforeF7SelectEvent event) {
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", this.getAuthOrgId()));
    }

    /**
     * Returns the intersection of two sets: source ids of enabled members of the body system's
     * first ORG-type dimension, and bank org ids the current user is authorized for under the CFF
     * app and the cff_history_inout_dtl entity. Example: members {1,2,3} and authorized {2,3,4}
     * give [2,3]. When bodysys is empty the first set is empty, so the result is empty whatever
     * the authorization.
     */
    private List<Long> getAuthOrgId() {
        Object bodySysId = getView().getFormShowParameter().getCustomParams().getOrDefault("bodysys", "");
        List<Long> authOrgIdList = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(bodySysId)) {
            List<Dimension> dimensions = DimensionRepository.loadDimensions(new QFilter("bodysystem", "=", Long.parseLong(bodySysId.toString())));
            dimensions.stream().filter(r -> r.getDimType() == DimensionType.ORG).findFirst()
                    .ifPresent(dimension -> authOrgIdList.addAll((Collection<? extends Long>) dimension.getAllDimMemberList().stream().filter(DimMember::isEnable)
                            .map(DimMember::getSourceId).collect(Collectors.toList())));
        }
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, AppTypeEnum.CFF.getCode(), "cff_history_inout_dtl", "47150e89000000ac");
        authOrgIdList.retainAll(authorizedBankOrgId);
        return authOrgIdList;
    }

    /**
     * Rejects a start date after the end date, then rejects a start earlier than
     * DateUtils.getLastMonth(endDate, 3); equal dates pass both checks. Both date fields must be
     * filled before confirm.
     */
    private boolean doValidate() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (startDate.compareTo(endDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("结束日期需大于开始日期。", "SyncHistoryInOutDetailPlugin_0", "tmc-cff-formplugin", new Object[0]));
            return false;
        }
        // A start date before this lower bound means the range is wider than the three months the
        // message allows.
        if (DateUtils.getLastMonth(endDate, 3).compareTo(startDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("数据同步的日期范围不可超过三个月，请重新选择。", "SyncHistoryInOutDetailPlugin_1", "tmc-cff-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
