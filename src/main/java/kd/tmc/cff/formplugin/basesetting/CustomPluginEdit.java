/*
 * Edits a custom plugin's class name and description in a child form and hands them back to the
 * parent. When opened with custom parameters holding a JSON string under parentview.customplugin,
 * it deserializes that into OpenCustomPluginDTO and fills classname and description. On the
 * confirm operation it serializes the current values as JSON under returndata.customplugin and
 * returns them to the parent view. The two keys and the DTO shape form the contract with the
 * parent form.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.cff.formplugin.basesetting.dto.OpenCustomPluginDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 本地类插件地址配置参数-编辑插件
 *
 */
public class CustomPluginEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }
    
    /**
    *@description 自定义参数绑定数据
    */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without custom parameters the new record keeps its defaults and nothing is prefilled.
        if(MapUtils.isEmpty(customParams)) {
            return;
        }
        handleEditView(customParams);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only the confirm operation returns data; every other operation leaves the parent
        // untouched.
        if("confirm".equals(op.getOperateKey())) {
            Map<String, Object> map = new HashMap<>(2);
            OpenCustomPluginDTO customPluginDTO = new OpenCustomPluginDTO();
            Object desc = this.getModel().getValue("description");
            Object address = this.getModel().getValue("classname");
            // Empty values become empty strings, so the DTO sent back never holds null for either
            // property.
            customPluginDTO.setPluginDesc(EmptyUtil.isNoEmpty(desc) ? desc.toString() : "");
            customPluginDTO.setPluginAddress(EmptyUtil.isNoEmpty(address)? address.toString() : "");
            map.put("returndata.customplugin", SerializationUtils.toJsonString(customPluginDTO));
            this.getView().returnDataToParent(map);
        }
    }
    
    /**
    *@description 编辑态，绑定已配置的数据
    *
    *@param customParams
    */
    private void handleEditView(Map<String, Object> customParams) {
        Object callbackJson = customParams.get("parentview.customplugin");
        // A missing or empty JSON value leaves the new record's fields as created.
        if(EmptyUtil.isEmpty(callbackJson)) {
            return;
        }
        OpenCustomPluginDTO customPluginDTO = SerializationUtils.fromJsonString(callbackJson.toString(),OpenCustomPluginDTO.class);
        // pluginAddress maps to classname and pluginDesc to description, mirroring the mapping
        // used when data is returned on confirm.
        this.getModel().setValue("classname",customPluginDTO.getPluginAddress());
        this.getModel().setValue("description",customPluginDTO.getPluginDesc());
    }

}
