/*
 * Backs a dialog where the user picks subjects, prediction models and a date range to sync
 * forecast data. It takes the body system id from the parent view's page cache and uses it to
 * filter both lookups. The two date pickers bound each other, and ok is blocked when the start
 * date is after the end date. On ok the dialog returns its data entity to the parent and closes.
 */
package kd.tmc.cff.formplugin.forecast;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncForecastDataPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both pickers get their bounds from the bound values when the dialog is first shown.
        resetEndDateRange();
        resetStartDateRange();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // May be null when there is no parent or no cached id; the models and the system row are
        // loaded once here and captured by both listeners.
        Long systemIdFromParent = getSystemIdFromParent();
        List<PredictionModelDTO> predictionModelDTOS = PredictionModelRepository.loadModelBySystemId(systemIdFromParent);
        DynamicObject bodySystemNumberObj = BusinessDataServiceHelper.loadSingleFromCache("cff_bodysysmanage", "number",
                new QFilter[]{new QFilter("id", "=", systemIdFromParent)});
        BasedataEdit subjects = (BasedataEdit)getControl("subjects");
        subjects.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // With no matching system the lookup is cancelled without a message.
            if(EmptyUtil.isEmpty(bodySystemNumberObj)){
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(predictionModelDTOS)) {
                getView().showTipNotification(ResManager.loadKDString("请先配置体系下的预测模型。", "SyncForecastDataPlugin_0", "tmc-cff-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Subjects are limited to the system's number and to the subject ids of the first
            // loaded model only, and the same filter is applied to both the list and the tree.
            QFilter qFilter = new QFilter("bodysystem.number", "=", bodySystemNumberObj.getString("number"));
            List<Long> allSubjectIds = predictionModelDTOS.get(0).getAllSubjectIds();
            qFilter.and("id", "in", allSubjectIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(qFilter));
        });
        BasedataEdit predictionModel = (BasedataEdit)getControl("predictionmodels");
        predictionModel.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Offers only enabled models that belong to the same system.
            QFilter filter = new QFilter("bodysys","=", systemIdFromParent);
            filter.and("enable","=", BaseEnableEnum.ENABLE.getValue());
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Each date change tightens the other picker: startdate sets the minimum of enddate, and
        // enddate sets the maximum of startdate.
        switch (name){
            case "startdate":
                resetEndDateRange();
                break;
            case "enddate":
                resetStartDateRange();
                break;
        }
    }

    /**
     * The parent caches either a single id or a bracketed list, and only the first id is taken:
     * "[101, 102]" becomes "101" and then 101. Text that is not a number makes Long.parseLong
     * throw NumberFormatException.
     */
    private Long getSystemIdFromParent() {
        IFormView parentView = getView().getParentView();
        if(null != parentView){
            String modelId = parentView.getPageCache().get("FORECAST_DETAIL_LIST_MODEL_CACHE_KEY");
            if(modelId == null){
                return null;
            }
            if(modelId.contains("[")){
                String[] modelIdArr = modelId.replace("[", "").replace("]", "")
                        .split(",");
                modelId = modelIdArr[0].trim();
            }
            return Long.parseLong(modelId);
        }
        return null;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the ok operation is checked for the date order.
        if(StringUtils.equals(operateKey,"ok") && !checkTimeRange()){
            getView().showTipNotification(ResManager.loadKDString("结束日期需大于开始日期。", "ExecuteFetchDataPlugin_0", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case "ok":
                // The whole data entity goes back to the parent before the dialog closes.
                getView().returnDataToParent(getModel().getDataEntity());
                getView().close();
                break;
        }
    }

    private boolean checkTimeRange() {
        Date startDate = (Date)getModel().getValue("startdate");
        Date endDate = (Date)getModel().getValue("enddate");
        // Passes when either date is missing or when they are equal, so a range of one day is
        // allowed.
        return EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate) || startDate.compareTo(endDate) <= 0;
    }

    private void resetStartDateRange() {
        Date endDate = (Date)getModel().getValue("enddate");
        DateEdit dateEdit = (DateEdit) getView().getControl("startdate");
        // An empty end date is passed through as the maximum.
        dateEdit.setMaxDate(endDate);
    }

    private void resetEndDateRange() {
        Date startDate = (Date)getModel().getValue("startdate");
        DateEdit dateEdit = (DateEdit)getView().getControl("enddate");
        dateEdit.setMinDate(startDate);
    }


}
