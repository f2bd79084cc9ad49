/*
 * Makes the prediction parameter form open on a stored preset record, and lets the user test
 * whether the prediction service answers. When a new record is created without an id, it loads the
 * record with a fixed primary key from cff_predict_systemparam into the model; if that fails, it
 * only logs the error. After the "testconnect" operation, it sends an empty status query through
 * the train model service. It reports success only when the response has a non-blank detail.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;
import kd.tmc.cff.business.service.trainmodel.TrainModelService;
import kd.tmc.cff.business.service.trainmodel.impl.TrainModelServiceImpl;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;

/**
 * @ClassName: PredictionParamSettingEdit
 * @Description: 预测参数设置插件
 */
public class PredictionParamSettingEdit extends TmcBaseDataEdit {

    /**
     * Used only for failures while loading the preset record; the error is logged and swallowed so
     * the form still opens.
     */
    private static final Log logger = LogFactory.getLog(PredictionParamSettingEdit.class);

    //默认数据的ID
    private static final long DEFAULT_DATA_FID = 2432044170035288064L;

    private static final String OP_TEST_CONNECT = "testconnect";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        try {
            IBillModel model = (IBillModel) getModel();
            Object id = model.getValue("id");

            // Only a record with no id is replaced by the preset; a record that already has an id
            // is left as it was created.
            if (EmptyUtil.isEmpty(id)) {
                // 加载预设数据并执行 load 方法将数据加载到模型中
                DynamicObject defaultData = TmcDataServiceHelper.loadSingle(DEFAULT_DATA_FID, "cff_predict_systemparam");
                if (defaultData != null) {
                    // Loading by primary key fills the model from the stored row, so the user
                    // edits that single preset record instead of a new blank one.
                    model.load(defaultData.getPkValue());
                }
            }
        } catch (Exception ex) {
            logger.error("PredictionParamSettingEdit.afterCreateNewData 加载预置数据异常", ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, OP_TEST_CONNECT)) {
            // 测试连接
            testConnect();
        }
    }

    private void testConnect() {
        try {
            // 查询预测状态，返回明细不为空视为连接成功
            TrainModelService trainModelService = new TrainModelServiceImpl();
            PredictStatusQueryDTO queryDTO = new PredictStatusQueryDTO();
            // The query DTO carries no criteria, so the call serves only to check that the service
            // can be reached.
            PredictResponseDTO responseDTO = trainModelService.queryPredictionStatus(queryDTO);
            if (responseDTO != null && !StringUtils.isBlank(responseDTO.getDetail())) {
                getView().showSuccessNotification("连接成功");
            } else {
                getView().showErrorNotification("连接失败");
            }
        } catch (Exception e) {
            // Any exception from building or calling the service shows the same failure message as
            // an empty reply, and the cause is not kept.
            getView().showErrorNotification("连接失败");
        }
    }
}
