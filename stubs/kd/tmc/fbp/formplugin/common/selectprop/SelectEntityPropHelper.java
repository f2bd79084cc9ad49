/*
 * Stand-in for the shared treasury library's property-picker helper: fills a combo with property
 * choices, opens the picker form (fbp_selectprop, SelectEntityPropPlugin) on an entity, and reads
 * the picked properties from what the picker returns.
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.bean.EntityPropInfo;

public class SelectEntityPropHelper {

    public static void initEnumPropItems(IFormView view, String fieldKey, List<EntityPropInfo> props) {
        List<ComboItem> items = new ArrayList<>();
        for (EntityPropInfo prop : props) {
            items.add(new ComboItem(new LocaleString(prop.getCaption()), prop.getName()));
        }
        ComboEdit comboEdit = view.getControl(fieldKey);
        comboEdit.setComboItems(items);
    }

    public static void showSelectProps(SelectEntityPropParam param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fbp_selectprop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityNumber", param.getEntityNumber());
        showParameter.setCustomParam("multiSelect", param.isMultiSelect());
        showParameter.setCustomParam("includeRefProp", param.getIncludeRefProp());
        showParameter.setCustomParam("includePKField", param.getIncludePKField());
        showParameter.setCloseCallBack(new CloseCallBack(param.getPlugin(), param.getActionId()));
        param.getView().showForm(showParameter);
    }

    /** The picked property keys (the picker returns them as a JSON list), comma-separated. */
    public static String getSelectPropValues(String returnData) {
        return String.join(",", JSON.parseArray(returnData, String.class));
    }
}
