/*
 * Shows prediction algorithm parameters grouped by algorithm and returns the edited values to the
 * parent form. The panel contentpanel holds one child container per algorithm, whose key is the
 * algorithm name, and the fields inside it are that algorithm's parameters. On open, values come
 * from the JSON custom parameter paramsettingjson and the chosen algorithm from predictalgo. On
 * confirm the same container walk builds a list of PredictParamSettingDTO, each holding parameter
 * name, text value and source name, and returns it as JSON.
 */
package kd.tmc.cff.formplugin.prediction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cff.common.property.PredictParamSettingProp;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingDTO;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingInfoDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测参数设置界面插件
 *
 */

public class PredictParamSettingPlugin extends AbstractFormPlugin{


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each loader returns early when its custom parameter is absent, leaving the new-form
        // defaults in place.
        initParamSetting();
        initPredictAlgo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case "confirm":
                // The model's property names separate data fields from labels or other controls in
                // each group; only controls whose key matches a property become parameters.
                DataEntityPropertyCollection properties = (DataEntityPropertyCollection) this.getModel().getDataEntity().getDynamicObjectType().getProperties();
                Set<String> propertiesNameSet  = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
                kd.bos.form.container.Container container = (kd.bos.form.container.Container) this.getControl("contentpanel");
                List<Control> groupControls = container.getItems();
                List<PredictParamSettingDTO> predictParamSettingDTOS = new ArrayList<>(16);

                for (Control groupControl : groupControls) {
                    // Every direct child of contentpanel is cast to Container, so each must be a
                    // container group.
                    kd.bos.form.container.Container item = (kd.bos.form.container.Container) groupControl;
                    String algoName = item.getKey();
                    List<Control> values = item.getItems();
                    PredictParamSettingDTO settingDTO = new PredictParamSettingDTO();
                    List<String> fieldName = findFieldName( propertiesNameSet, values);
                    settingDTO.setAlgoName(algoName);
                    settingDTO.setParamSettingInfos(fieldName.stream().map(paramName -> {
                        PredictParamSettingInfoDTO predictParamSettingInfoDTO = new PredictParamSettingInfoDTO();
                        predictParamSettingInfoDTO.setParamName(paramName);
                        // A blank value leaves paramValue unset; otherwise the value is stored as
                        // text, e.g. a numeric 0.5 becomes "0.5".
                        if(EmptyUtil.isNoEmpty(this.getModel().getValue(paramName))){
                            predictParamSettingInfoDTO.setParamValue(this.getModel().getValue(paramName).toString());
                        }
                        // The source name is looked up by field key; a key absent from
                        // parameterMap yields a null source name.
                        String sourceName = PredictParamSettingProp.parameterMap.get(paramName);
                        predictParamSettingInfoDTO.setSourceName(sourceName);
                        return predictParamSettingInfoDTO;
                    }).collect(Collectors.toList()));
                    predictParamSettingDTOS.add(settingDTO);
                }

                getView().returnDataToParent(CffSerializeUtil.serializeJson(predictParamSettingDTOS));
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the controls' order within the group and drops any control key that is not a model
     * property.
     */
    private List<String> findFieldName(Set<String> propertiesNameSet, List<Control> values) {
        List<String> valueList = new ArrayList<>(16);
        for (Control value : values) {
            String valueControlName = value.getKey();
            if(!propertiesNameSet.contains(valueControlName)){
                continue;
            }
            valueList.add(valueControlName);
        }
        return valueList;
    }

    /**
     * Copies the predictalgo custom parameter into the field of the same name as text; nothing
     * changes when it is absent.
     */
    private void initPredictAlgo(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object param = formShowParameter.getCustomParam("predictalgo");
        if(EmptyUtil.isEmpty(param)){
            return;
        }
        this.getModel().setValue("predictalgo",param.toString());
    }

    private void initParamSetting(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object param = formShowParameter.getCustomParam("paramsettingjson");
        if(EmptyUtil.isEmpty(param)){
            return;
        }
        List<PredictParamSettingDTO> predictParamSettingDTOS = CffSerializeUtil.deserializeList(param.toString(), PredictParamSettingDTO.class);
        if(EmptyUtil.isEmpty(predictParamSettingDTOS)){
            return;
        }
        // Indexed by algorithm name; when two entries share a name, the merge function keeps the
        // first.
        Map<String, List<PredictParamSettingInfoDTO>> paramInfoMap = predictParamSettingDTOS.stream().collect(Collectors.toMap(PredictParamSettingDTO::getAlgoName, PredictParamSettingDTO::getParamSettingInfos, (a, b) -> a));
        kd.bos.form.container.Container container = (Container) this.getControl("contentpanel");
        List<Control> groupControls = container.getItems();
        for (Control groupControl : groupControls) {
            kd.bos.form.container.Container item = (kd.bos.form.container.Container) groupControl;
            // Groups with no saved entry keep their defaults, and saved algorithms without a
            // matching group are ignored; saved parameters are applied by field name through
            // setValue.
            List<PredictParamSettingInfoDTO> predictParamSettingInfoDTOS = paramInfoMap.get(item.getKey());
            if(EmptyUtil.isEmpty(predictParamSettingInfoDTOS)){
                continue;
            }
            for (PredictParamSettingInfoDTO predictParamSettingInfoDTO : predictParamSettingInfoDTOS) {
                this.getModel().setValue(predictParamSettingInfoDTO.getParamName(),predictParamSettingInfoDTO.getParamValue());
            }
        }

    }

}
