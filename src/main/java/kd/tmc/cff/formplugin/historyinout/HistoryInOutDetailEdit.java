/*
 * Restricts the form's base-data pickers (custom dimensions, currency, org, subject, settlement,
 * company) to enabled members of the dimensions of the selected body system. It also keeps derived
 * fields (currency, relateorg, isinternal) in step when their source fields change, and sets
 * captions and visibility of dimension fields to match that system. On new data the body system is
 * copied from the parent view's page cache. loadBodySys stores the loaded FundPlanSystem as JSON
 * in this page's cache under "bodySysStr", so later picker opens reuse it. New entry rows receive
 * a default currency member, and the "trackup" operation opens the source bills of the current
 * record.
 */
package kd.tmc.cff.formplugin.historyinout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.helper.HistoryInOutDetailHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The plugin registers itself as the F7 listener, so every picker opened from the fields wired in
 * registerListener is filtered in beforeF7Select.
 */
public class HistoryInOutDetailEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Custom dimension controls are the values of SEQ_FORECAST_DETAIL_CUSTOM_MAP, and any of
        // them absent from this form is skipped; the five fixed controls below are fetched without
        // that check.
        List<String> customDims = new ArrayList<>(CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.values());
        for (String customDim : customDims) {
            BasedataEdit basedataEdit = this.getControl(customDim);
            if(EmptyUtil.isNoEmpty(basedataEdit)){
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }

        BasedataEdit currencyMemberEdit = this.getControl("currencymember");
        currencyMemberEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit subjectEdit = this.getControl("subject");
        subjectEdit.addBeforeF7SelectListener(this);
        BasedataEdit settlementEdit = this.getControl("settlement");
        settlementEdit.addBeforeF7SelectListener(this);
        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The record is marked as manually added before initBodySys copies the body system from
        // the parent page.
        this.getModel().setValue("datasource", "MANUALLY_ADDED");
        initBodySys();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // initCustomDim runs on every bind, so captions and hidden fields always follow the body
        // system held by the model.
        initCustomDim();
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // Records loaded from the database get org disabled, so org can only be picked while the
        // record is new.
        if (fromDatabase){
            TmcViewInputHelper.registerDisableStatus(this.getView(), "org");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Each watched property triggers exactly one derived-field update; any other property
        // change does nothing here.
        if (EmptyUtil.equals(propName, "currencymember")){
            handleCurrencyMemberChg();
        } else if (EmptyUtil.equals(propName, "org")){
            handleOrgMemberChg();
        } else if(EmptyUtil.equals(propName, "opusername") || EmptyUtil.equals(propName, "opusertype")){
            handleOpUserNameChg();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        List<String> customDimCodes = new ArrayList<>(CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.values());
        // Custom dimension keys are tested first, so a key that also appeared in the map would
        // take the custom filter instead of a fixed one.
        if (customDimCodes.contains(propName)){
            addFilterToCustomDim(propName, evt);
        } else if (EmptyUtil.equals(propName, "currencymember")){
            addFilterToDim(evt, DimensionType.CURRENCY);
        } else if (EmptyUtil.equals(propName, "org")){
            addFilterToOrg(evt);
        }  else if (EmptyUtil.equals(propName, "subject")){
            addFilterToDim(evt, DimensionType.SUBJECTS);
        } else if (EmptyUtil.equals(propName, "settlement")){
            addFilterToDim(evt, DimensionType.SETTLEMENT_TYPE);
        } else if (EmptyUtil.equals(propName, "company")){
            addFilterToDim(evt, DimensionType.COMPANY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (EmptyUtil.equals(operateKey, "trackup")){
            // The trackup operation passes only the current record's primary key to the
            // source-bill lookup.
            long pkId = this.getModel().getDataEntity().getLong("id");
            HistoryInOutDetailHelper.showSourceBill(this.getView(), Collections.singletonList(pkId));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        // Without a body system there are no dimensions to draw a default currency from, so new
        // rows are left as they are.
        if (EmptyUtil.isEmpty(bodySys)){
            return;
        }
        long bodySysId = ((DynamicObject)this.getModel().getValue("bodysys")).getLong("id");
        List<Dimension> dimensions = DimensionRepository.loadDimensions(new QFilter("bodysystem", "in", bodySysId));
        // The first currency-type dimension of the system supplies the candidate member ids.
        Dimension currencyDim = dimensions.stream().filter(v -> v.getDimType() == DimensionType.CURRENCY).findFirst().get();
        List<Long> dimIds = currencyDim.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("id", "in", dimIds);
        // Only enabled members among those ids are read, with their sourceId.
        DynamicObjectCollection currencyMembers = QueryServiceHelper.query("cff_member", "id,sourceId", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(currencyMembers)){
            // The default is the member whose sourceId is 1, else the first row returned; for
            // sourceIds 5, 1, 7 the second is used, for 5, 7 the first.
            DynamicObject defCurrencyMember = currencyMembers.stream().filter(v -> v.getLong("sourceId") == 1).findFirst().orElseGet(() -> currencyMembers.get(0));
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                // Only rows whose currency is still empty get the default, so rows added with a
                // currency keep it.
                if (EmptyUtil.isEmpty(this.getModel().getValue("currency", rowDataEntity.getRowIndex()))){
                    // currencymember is written without a property-change event, so
                    // handleCurrencyMemberChg does not run and rewrite every row; currency is then
                    // set directly from the member's sourceid.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currencymember", defCurrencyMember.getLong("id"), rowDataEntity.getRowIndex());
                    this.getModel().setValue("currency", defCurrencyMember.getLong("sourceid"), rowDataEntity.getRowIndex());
                }
            }
        }
    }

    /**
     * Rewrites currency on every entry row, not just the edited one, from the sourceId of that
     * row's currency member; a row without a member gets null.
     */
    private void handleCurrencyMemberChg(){
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry", rowIndex);
            DynamicObject currencyMember = entryRowEntity.getDynamicObject("currencymember");
            Long currencyId = EmptyUtil.isEmpty(currencyMember) ? null : currencyMember.getLong("sourceId");
            this.getModel().setValue("currency", currencyId, rowIndex);
        }
    }

    private void handleOrgMemberChg(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // relateorg receives the org member's sourceId, or 0 when org is cleared.
        Long relateOrgId = EmptyUtil.isEmpty(org) ? 0L : org.getLong("sourceId");
        this.getModel().setValue("relateorg", relateOrgId);
    }

    private void handleOpUserNameChg(){
        // Only the current entry row is recomputed by the helper, then isinternal is refreshed on
        // screen for that row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry", rowIndex);
        HistoryInOutDetailHelper.setInnerInOutFlag(Collections.singletonList(entryRowEntity));
        this.getView().updateView("isinternal", rowIndex);
    }

    private void addFilterToCustomDim(String propName, BeforeF7SelectEvent evt){
        FundPlanSystem fundPlanSystem = loadBodySys();
        ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
        if (null == fundPlanSystem){
            // With no body system a dimension = 0 filter is added rather than leaving the picker
            // unfiltered.
            showParam.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", 0L));
            return;
        }
        List<Dimension> customDims = fundPlanSystem.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.CUSTOM).collect(Collectors.toList());
        for (Dimension dimension : customDims) {
            // The sequence map is reloaded on each pass; if it gives seq 2 for a dimension and the
            // custom map gives key K for 2, only field K gets that dimension's filter, and the
            // loop stops at the first match. With no match no filter is added.
            Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(fundPlanSystem.getId());
            Integer seq = customDimIdSeqMap.get(dimension.getId());
            String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);
            if (EmptyUtil.isNoEmpty(widgetSign) && EmptyUtil.equals(widgetSign, propName)) {
                QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
                qFilter.and("enable", "=", "1");
                showParam.getListFilterParameter().getQFilters().add(qFilter);
                break;
            }
        }
    }

    private void addFilterToOrg(BeforeF7SelectEvent evt){
        DynamicObject bodySys = (DynamicObject)this.getModel().getValue("bodysys");
        List<Long> authPredictOrgIds = new ArrayList<>();
        // With no body system the id list stays empty, so the filter becomes id in an empty list.
        if (null != bodySys){
            authPredictOrgIds = HistoryInOutDetailHelper.loadAuthPredictOrgIds(bodySys.getLong("id"));
        }
        ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = new QFilter("id", "in", authPredictOrgIds);
        showParam.getListFilterParameter().getQFilters().add(qFilter);
    }

    private void addFilterToDim(BeforeF7SelectEvent evt, DimensionType dimensionType){
        FundPlanSystem fundPlanSystem = loadBodySys();
        ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter;
        if (null == fundPlanSystem){
            // With no body system the list is limited to id 0; otherwise to enabled members of the
            // system's main dimension of the requested type.
            qFilter = new QFilter("id", "=", 0);
        } else {
            Dimension mainDim = fundPlanSystem.getMainDimensionByDimType(dimensionType);
            qFilter = new QFilter("dimension", "=", mainDim.getId());
            qFilter.and("enable", "=", "1");
        }
        showParam.getListFilterParameter().getQFilters().add(qFilter);
    }

    private void initBodySys(){
        IFormView parentView = this.getView().getParentView();
        // Any missing piece (no parent view, no cached value, non-numeric value) leaves bodysys
        // untouched.
        if (parentView == null){
            return;
        }
        String modelId = parentView.getPageCache().get("bodysys");
        if (null == modelId){
            return;
        }
        // the cached value may be a list such as "[id1, id2]"; take the first id
        if(modelId.indexOf('[') != -1 ) {
            // For a cached "[123, 456]" the brackets are dropped, the split gives "123" and "
            // 456", and the trimmed "123" is used.
            String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        // A value that is not all digits after trimming is ignored, so setValue only ever receives
        // a numeric id string.
        if (!StringUtils.isNumeric(modelId)){
            return;
        }
        this.getModel().setValue("bodysys", modelId);
    }

    private void initCustomDim(){
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        // Every custom key plus settlement and company starts as a field to hide; each is removed
        // from this list once a dimension of the system claims it, and whatever remains is hidden.
        List<String> customDims = new ArrayList<>(CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.values());
        customDims.add("settlement");
        customDims.add("company");
        if (EmptyUtil.isEmpty(bodySys)){
            // Without a body system all of these fields are hidden.
            this.getView().setVisible(false, customDims.toArray(new String[0]));
            return;
        }
        Long bodySysId = bodySys.getLong("id");
        DynamicObjectCollection dimFromDB = QueryServiceHelper.query("cff_dimension", "id, cffname,basedata", new QFilter[]{
                new QFilter("bodysystem", "=", bodySysId)
        });
        for (DynamicObject dimension : dimFromDB) {
            Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(bodySysId);
            // A dimension with a stored sequence that maps to a field key lends its cffname as
            // that field's caption and keeps the field visible.
            String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(customDimIdSeqMap.get(dimension.getLong("id")));
            if (EmptyUtil.isNoEmpty(widgetSign)){
                BasedataEdit basedataEdit = this.getControl(widgetSign);
                basedataEdit.setCaption(new LocaleString(dimension.getString("cffname")));
                customDims.remove(widgetSign);
            } else {
                // Dimensions without a custom slot keep settlement or company visible when their
                // basedata matches that type's number.
                if (EmptyUtil.equals(dimension.getString("basedata"), DimensionType.SETTLEMENT_TYPE.getNumber())){
                    customDims.remove("settlement");
                } else if (EmptyUtil.equals(dimension.getString("basedata"), DimensionType.COMPANY.getNumber())){
                    customDims.remove("company");
                }
            }
        }
        if (EmptyUtil.isNoEmpty(customDims)){
            this.getView().setVisible(false, customDims.toArray(new String[0]));
        }
    }

    private FundPlanSystem loadBodySys(){
        String bodySysStr = this.getPageCache().get("bodySysStr");
        FundPlanSystem fundPlanSystem;
        // Once "bodySysStr" is cached, it is deserialised and returned without reading the bodysys
        // field again.
        if (EmptyUtil.isNoEmpty(bodySysStr)){
            fundPlanSystem = CffSerializeUtil.deserializeJson(bodySysStr, FundPlanSystem.class);
        } else {
            DynamicObject bodySys = (DynamicObject)this.getModel().getValue("bodysys");
            if (EmptyUtil.isEmpty(bodySys)){
                return null;
            }
            fundPlanSystem = BodySystemRepository.loadSystem(bodySys.getLong("id"));
            this.getPageCache().put("bodySysStr", CffSerializeUtil.serializeJson(fundPlanSystem));
        }
        return fundPlanSystem;
    }

}
