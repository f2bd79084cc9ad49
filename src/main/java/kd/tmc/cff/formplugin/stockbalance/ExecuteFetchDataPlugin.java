/*
 * Drives a date-range dialog for stock balance fetching and hands its data entity back to the
 * parent form on confirm. The org F7 is limited to orgs the current user holds permission for. The
 * type combo is filled from enabled, audited stock balance configs. The start and end date pickers
 * bound each other whenever either date changes. The ok operation is cancelled when the start date
 * falls after the end date; otherwise the dialog returns its data and closes.
 */
package kd.tmc.cff.formplugin.stockbalance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.BillStatusEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExecuteFetchDataPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The listener is added once at registration, but the permission lookup runs each time the
        // F7 opens, so it always uses the user's current permissions.
        BasedataEdit org = this.getControl("org");
        String appId = this.getView().getFormShowParameter().getAppId();
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            HasPermOrgResult userPermOrgResult = ModelHelper.getUserPermOrgResult(RequestContext.get().getCurrUserId(), "08",
                    appId, "cff_stockbalance", "47150e89000000ac");
            // Users with permission on all orgs get no extra filter; others see only the org ids
            // in the permission result.
            if (!userPermOrgResult.hasAllOrgPerm()) {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", userPermOrgResult.getHasPermOrgs()));
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 默认设置最近30天数据
        getModel().setValue("startdate", DateUtils.getLastDay(DateUtils.getCurrentDate(),30));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The combo items are built before any date limits are set, and they are rebuilt on every
        // data bind.
        resetType();

        // Both limits are set on bind, so values loaded into the form are bounded before any
        // change event fires.
        resetEndDateRange();
        resetStartDateRange();
    }

    private void resetType() {
        // Combo values are config ids kept as strings and captions are config names, so the chosen
        // value is a config id, not a name.
        ComboEdit typeCombo = this.getControl("type");
        String selectedProps = String.join(",", "id", "name");
        // Only configs that are enabled and have status AUDITED appear; with none, the combo has
        // no items.
        DynamicObjectCollection query = QueryServiceHelper.query("cff_stockbal_config", selectedProps, new QFilter[] {
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", BillStatusEnum.AUDITED.getCode())
        });
        List<ComboItem> items = new ArrayList<>(query.size());
        for (DynamicObject dynamicObject : query) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dynamicObject.getString("name")));
            item.setValue(dynamicObject.getString("id"));
            items.add(item);
        }
        typeCombo.setComboItems(items);
    }

    /**
     * 结束日期变化后，重置开始日期范围限制（小于结束日期）
     */
    private void resetStartDateRange() {
        Date endDate = (Date) getModel().getValue("enddate");
        DateEdit dateEdit = (DateEdit) getView().getControl("startdate");
        // A null end date is passed straight to setMaxDate.
        dateEdit.setMaxDate(endDate);
    }

    /**
     * 开始日期变化后，重置结束日期范围限制（不早于开始日期，不晚于当前日期）
     */
    private void resetEndDateRange() {
        Date startDate = (Date) getModel().getValue("startdate");
        DateEdit dateEdit = (DateEdit) getView().getControl("enddate");
        Date now = new Date();
        dateEdit.setMinDate(startDate);
        // The upper limit is the time this method runs, so it only moves forward when the start
        // date changes again or the data is rebound.
        dateEdit.setMaxDate(now);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 属性变更事件
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Each date change limits only the other picker, so a start date after an existing end
        // date is still possible and is caught in checkTimeRange.
        switch (name) {
            case "startdate":    // 开始日期变化
                resetEndDateRange();
                break;
            case "enddate":      // 结束日期变化
                resetStartDateRange();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "ok":       // 确认按钮
                // Setting cancel stops the ok operation, so the dialog stays open for the user to
                // fix the dates.
                if (!checkTimeRange()) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期需大于开始日期。",
                            "ExecuteFetchDataPlugin_0",
                            "tmc-cff-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private boolean checkTimeRange() {
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        // A missing start or end date always passes; a start date before or equal to the end date
        // also passes.
        return EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate) || startDate.compareTo(endDate) <= 0;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "ok":       // 确认按钮
                // 数据返回给前面
                this.getView().returnDataToParent(this.getModel().getDataEntity());
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
