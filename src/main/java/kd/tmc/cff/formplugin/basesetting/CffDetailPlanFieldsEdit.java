/*
 * Keeps the entry rows of a detail plan field template in a fixed shape. Whenever data is bound or
 * the bodysys field changes, rows whose data type is ENUM become TEXT, and rows whose detail dim
 * type is PLAN_AMOUNT are removed. After each step the entry grid is refreshed.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cff.common.enums.DetailDimTypeEnum;
import kd.tmc.cff.common.enums.DetailPlanFieldDataTypeEnum;

/**
 * 预测流水明细字段模板界面插件
 */
public class CffDetailPlanFieldsEdit extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "bodysys":
                replaceEntryValue();
                removerPlanAmount();
                // The bodysys change itself is a user edit, so the form keeps its unsaved state.
                getModel().setDataChanged(true);
                break;
            default:
                break;
        }

    }

    private void replaceEntryValue() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            String detailDataType = dynamicObject.getString("datatype");
            // Only the data type value changes; the rest of the row is kept.
            if(DetailPlanFieldDataTypeEnum.ENUM.getValue() .equals(detailDataType)) {
                dynamicObject.set("datatype", DetailPlanFieldDataTypeEnum.TEXT.getValue());
            }
        }
        // Clearing the changed flag keeps these automatic edits alone from marking the form as
        // having unsaved changes.
        getModel().setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    private void removerPlanAmount() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Removal goes through the iterator so rows can be dropped while the collection is being
        // walked.
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while(iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String detailDimType = dynamicObject.getString("detaildimtype");
            if(DetailDimTypeEnum.PLAN_AMOUNT.getValue() .equals(detailDimType)) {
                iterator.remove();
            }
        }
        getModel().setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        replaceEntryValue();
        removerPlanAmount();
    }
}
