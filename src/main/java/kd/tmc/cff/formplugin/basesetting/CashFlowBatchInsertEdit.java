/*
 * Backs a batch-entry dialog for cash flow forecast settings. It prefills the currency passed in
 * by the opening page. Whenever the ceiling or floor is edited, it warns if the ceiling is below
 * the floor. On the OK button it hands the ceiling, floor and description back to the opening page
 * and closes itself.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Desc 现金流量预测-批量录入-事件处理
 **/
public class CashFlowBatchInsertEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registering btnok here, click never receives the OK button's events.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object currency = this.getView().getFormShowParameter().getCustomParams().get("currency"); //获取父页面 币别id向下传递
        // Currency is only set when the opening page passed one; otherwise the field keeps its
        // default value.
        if (EmptyUtil.isNoEmpty(currency)){
            getModel().setValue("currency", currency);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (StringUtils.equals(propName, "capitalceiling") || StringUtils.equals(propName, "capitalfloor")) { //头部字段
            checkCapital();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "btnok")){
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("capitalceiling", getModel().getValue("capitalceiling"));
            dataMap.put("capitalfloor", getModel().getValue("capitalfloor"));
            dataMap.put("description", getModel().getValue("description"));
            // The opening page receives these three keys in its close callback; the map is
            // returned even when the ceiling is below the floor, because checkCapital only shows a
            // tip and blocks nothing.
            this.getView().returnDataToParent(dataMap);
            this.getView().close();
        }
    }

    private void checkCapital(){

        BigDecimal capitalCeiling = (BigDecimal) getModel().getValue("capitalceiling");
        BigDecimal capitalFloor = (BigDecimal) getModel().getValue("capitalfloor");

        if(capitalCeiling.compareTo(capitalFloor)<0){
            getView().showTipNotification(ResManager.loadKDString("最佳现金持有量上限额度不可小于下限额度，请检查。", "CashFlowSettingEdit_1", "tmc-cff-formplugin", new Object[0]));
        }
    }
}
