/*
 * Edits a list of impact factors, each a name and a description, in the entry grid entryentity and
 * returns them to the parent form. The grid is prefilled from the JSON custom parameter
 * impactfactors when the form opens. The newentry operation is blocked beyond ten rows. Confirm
 * sends the rows back keyed by the caller's impactfactor_select_index so the parent can tell which
 * of its rows they belong to.
 */
package kd.tmc.cff.formplugin.prediction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.prediction.dto.PredictImpactFactorsDTO;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测影响因子界面插件
 *
 */

public class PredictImpactFactorsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initImpactFactorEntry();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "newentry":
                // The check runs before the row is added, so size 9 still allows a tenth row while
                // size 10 cancels the operation and shows the tip.
                int size = this.getModel().getEntryEntity("entryentity").size();
                if(size >= 10){
                    this.getView().showTipNotification(ResManager.loadKDString("影响因子最多可设置10个，请确认。", "PredictImpactFactorsPlugin_0", "tmc-cff-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "confirm":
                // Every grid row becomes one DTO in grid order, with no filtering of blank rows.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<PredictImpactFactorsDTO> impactFactors = new ArrayList<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    PredictImpactFactorsDTO factorsDTO = new PredictImpactFactorsDTO();
                    factorsDTO.setImpactName(entry.getString("impactname"));
                    factorsDTO.setImpactDesc(entry.getString("impactdesc"));
                    impactFactors.add(factorsDTO);
                }
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                // The index is cast to Integer and used as the single map key, so the caller must
                // pass an integer; the result has the shape {index: [factors...]}.
                Object index = formShowParameter.getCustomParam("impactfactor_select_index");
                Map<Integer, List<PredictImpactFactorsDTO>> rowEntry = new HashMap<>(1);
                rowEntry.put((Integer) index, impactFactors);
                getView().returnDataToParent(CffSerializeUtil.serializeJson(rowEntry));
                getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * A missing parameter or a JSON list that deserializes empty leaves the grid untouched;
     * otherwise each DTO becomes one row map with impactname and impactdesc, and all rows are
     * filled in one batch.
     */
    private void initImpactFactorEntry(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object impactFactorsJson = formShowParameter.getCustomParam("impactfactors");
        if(EmptyUtil.isEmpty(impactFactorsJson)){
            return;
        }
        List<PredictImpactFactorsDTO> impactFactors = CffSerializeUtil.deserializeList(impactFactorsJson.toString(),PredictImpactFactorsDTO.class);
        if(EmptyUtil.isEmpty(impactFactors)){
            return;
        }
        List<Map<String, Object>> dataMap = new ArrayList<>(impactFactors.size());
        for (PredictImpactFactorsDTO predictImpactFactorsDTO : impactFactors) {
            Map<String, Object> data = new HashMap<>();
            data.put("impactname",predictImpactFactorsDTO.getImpactName());
            data.put("impactdesc",predictImpactFactorsDTO.getImpactDesc());
            dataMap.add(data);
        }
        TmcViewInputHelper.batchFillEntity("entryentity",(AbstractFormDataModel) this.getModel(),dataMap,true);
    }

}
