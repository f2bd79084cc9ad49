/*
 * Adds an import flow to the treeentry entry of the cash flow setting page. After the entryimport
 * operation the user confirms an overwrite warning, and a modal import form opens. Its returned
 * JSON rows are validated and then written into matching entry rows. Control runs through
 * afterDoOperation, confirmCallBack, showImportForm, closedCallBack, handleImportData,
 * validateImportData and fillImportData in that order, with the callback ids importConfirm and
 * cff_entryimport linking each step to the next.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分录页 “导入”
 */
public class CashFlowEntryImportEdit extends AbstractBasePlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The confirm box is shown after the operation has run, so the import form opens only from
        // the Yes branch of the callback, never directly here.
        if(args.getOperateKey().equals("entryimport")) {

            // 提示确认框
            getView().showConfirm(ResManager.loadKDString("导入后会覆盖已填写记录，请谨慎操作。", "CashFlowEntryImportEdit_0", "tmc-cff-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("importConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 确认后打开导入页面
        if ("importConfirm".equals(callBackId)) {
            // Choosing No simply ends the flow; nothing is opened or changed.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                showImportForm();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // The action id must equal the one given to CloseCallBack in showImportForm; a dialog
        // closed without return data is ignored.
        if (StringUtils.equals("cff_entryimport", event.getActionId())
                && EmptyUtil.isNoEmpty(event.getReturnData())) {
            handleImportData(event.getReturnData().toString());

        }
    }

    private void showImportForm() {

        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cff_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        showForm.setCloseCallBack(new CloseCallBack(this, "cff_entryimport"));
        showForm.setCustomParam("BillFormId", "cff_cashflow_setting");
        showForm.setCustomParam("BillEntryId", "treeentry");         // 分录名称
        // These params tell the import form which bill and entry to target and that rows are keyed
        // by member.number, the same key fillImportData uses for matching.
        showForm.setCustomParam("unique", "member.number");          // 用于匹配分录数据的字段
        // 显示“预测组织”
        showForm.setCustomParam("unique_name", ResManager.loadKDString("预测组织", "CashFlowEntryImportEdit_1", "tmc-cff-formplugin", new Object[0]));

        getView().showForm(showForm);
    }


    private void handleImportData(String returnDataStr) {

        // The return data is a JSON object whose rowDatas value is itself a JSON string holding
        // the list of row maps, hence the second parse.
        Map returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);

        Object rowData = returnData.get("rowDatas");
        if (EmptyUtil.isNoEmpty(rowData)) {

            List<Map<String, Object>> importDataList = SerializationUtils.fromJsonString((String) rowData, List.class);

            // 校验导入的表格数据
            boolean validate = validateImportData(importDataList);
            if (validate) {
                // 导入表格数据
                fillImportData(importDataList);
            }
        }
    }

    private void fillImportData(List<Map<String, Object>> importDataList) {

        boolean isMatch = false; // 是否匹配到相同数据

        IDataModel model = getModel();
        IFormView view = getView();

        // key: member.number, value: 导入的表格数据
        HashMap<String, Map<String, Object>> dataMap = importDataList.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.get("member.number")))
                .collect(Collectors.toMap(v -> (String) v.get("member.number"), Function.identity(), (o1, o2) -> o1, HashMap::new));

        // 获取分录数据，并赋值
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("treeentry");
        // Import rows without a member number are dropped, and when two rows share a number the
        // merge function keeps the first. For numbers A, A, B only the first A row and the B row
        // can be applied. Each entry row then looks up its own number.
        for (DynamicObject row : entry) {

            String number = row.getString("member.number");
            Map<String, Object> importDataRow = dataMap.get(number);

            // Entry rows with no matching import row are left untouched.
            if (EmptyUtil.isEmpty(importDataRow)) {
                continue;
            }

            // 分录数据 - 要赋值的字段
            List<String> entryFieldList = Arrays.asList("capitalceiling", "capitalfloor", "description");
            // Only capitalceiling, capitalfloor and description are copied, and only when the
            // import row has that key. A row carrying just description leaves both capital amounts
            // unchanged. Values are set as they came from the JSON.
            entryFieldList.stream().filter(importDataRow::containsKey).forEach(r -> row.set(r, importDataRow.get(r)));
            isMatch = true;
        }

        // 提示
        if(!isMatch) {
            // A single matched row is enough to count as success; the entry grid is refreshed only
            // in that branch, since otherwise no data changed.
            view.showTipNotification(ResManager.loadKDString("没匹配到预测组织记录，请重新维护数据后导入。", "CashFlowEntryImportEdit_2", "tmc-cff-formplugin", new Object[0]));
        }else {
            view.showSuccessNotification(ResManager.loadKDString("导入成功。", "CashFlowEntryImportEdit_3", "tmc-cff-formplugin", new Object[0]));
            view.updateView("treeentry");
        }
    }

    /**
     * 校验导入的表格数据
     */
    private boolean validateImportData(List<Map<String, Object>> importDataList) {

        // An empty or missing list fails without any message, so handleImportData silently skips
        // filling.
        if (EmptyUtil.isEmpty(importDataList)) {
            return false;
        }

        // 存放存在异常的校验字段，不需要每行的每个值都返回，每个校验字段只要有一行存在异常，就返回提示
        Set<String> errorFields = new HashSet<>(4);

        // 循环导入数据行，校验每行 数值字段的值
        for (Map<String, Object> dataMap : importDataList) {

            // 校验 “最佳现金持有量上限”
            Object capitalCeiling = dataMap.get("capitalceiling");
            if (EmptyUtil.isNoEmpty(capitalCeiling) && !EmptyUtil.isNumeric(capitalCeiling.toString())) {
                errorFields.add(ResManager.loadKDString("“最佳现金持有量上限”", "CashFlowEntryImportEdit_4", "tmc-cff-formplugin", new Object[0]));
            }

            // 校验 “最佳现金持有量下限”
            Object capitalFloor = dataMap.get("capitalfloor");
            if (EmptyUtil.isNoEmpty(capitalFloor) && !EmptyUtil.isNumeric(capitalFloor.toString())) {
                errorFields.add(ResManager.loadKDString("“最佳现金持有量下限”", "CashFlowEntryImportEdit_5", "tmc-cff-formplugin", new Object[0]));
            }

            // 校验2个字段之后，遇到异常就就中止循环，遍历太多无意义
            if (errorFields.size() >= 2) {
                // Once both fields are flagged, no further row can add a new label, so scanning
                // stops; blank values are allowed and never flagged.
                break;
            }
        }

        // The labels of the flagged fields are joined with 、, so if the ceiling and the floor are
        // each non-numeric in some row, both labels appear. Any such error blocks the whole
        // import.
        if(EmptyUtil.isNoEmpty(errorFields)) {
            // 有异常，提示
            String errorMsg = ResManager.loadKDString("数值字段%s格式不正确。", "CashFlowEntryImportEdit_6", "tmc-cff-formplugin", new Object[]{String.join("、", errorFields)});
            getView().showTipNotification(errorMsg);
            return false;
        }

        return true;
    }

}
