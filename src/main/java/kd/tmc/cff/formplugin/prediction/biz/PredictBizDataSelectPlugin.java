/*
 * Lets the user pick business bills from three embedded bill lists and returns the picks to the
 * parent form. When the form's data is created, it limits each list to the organization scope
 * passed in the custom parameters, then re-selects rows from a JSON map passed under
 * "predictbizdatabillno_TAG". On the "confirm" operation it builds a map of each list's selected
 * primary keys plus a shared "billNoList" of bill numbers, serializes it to JSON and returns it to
 * the parent. initSelectRow reads the same map shape that confirm produces.
 */
package kd.tmc.cff.formplugin.prediction.biz;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 预测模型业务数据挑选
 */
public class PredictBizDataSelectPlugin extends AbstractFormPlugin {

    /**
     * Control keys of the three bill lists. Filtering and collecting both loop over them, and each
     * key becomes a map key in the returned JSON.
     */
    private static final String[] SELECT_BILL_LIST_KEYS = new String[] {
            "financebilllistap",
            "investbilllistap",
            "operatebilllistap"
    };

    private static final String ORG_ID_SCOPE = "orgIdScope";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgIds = customParams.get(ORG_ID_SCOPE);
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // The parameter holds a serialized list of Long org ids, and every list gets the same
            // "org in ids" filter. If the parameter is absent or empty, the lists stay unfiltered.
            List<Long> ids = CffSerializeUtil.deserializeList(orgIds.toString(), Long.class);
            for (String selectBillListKey : SELECT_BILL_LIST_KEYS) {
                BillList billList = this.getControl(selectBillListKey);
                billList.setFilter(new QFilter("org", "in", ids));
            }
        }
        // Runs whether or not a scope was applied, so earlier selections are restored in both
        // cases.
        this.initSelectRow();
    }

    private void initSelectRow() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object idsObj = customParams.get("predictbizdatabillno_TAG");
        if (EmptyUtil.isNoEmpty(idsObj)) {
            Map<String, List<Object>> selectIdMap = CffSerializeUtil.deserializeJson(idsObj.toString(), HashMap.class);
            selectIdMap.forEach((k,v) -> {
                // "billNoList" holds bill numbers rather than ids for a control, so it is skipped.
                // Every other key is treated as a bill list control key.
                if (k.equals("billNoList")) {
                    return;
                }
                BillList billList = (BillList) this.getControl(k);
                ListSelectedRowCollection selectCollection = new ListSelectedRowCollection();
                // Each stored id is wrapped as a selected row keyed by that primary key.
                v.forEach(id -> selectCollection.add(new ListSelectedRow(id)));
                billList.putSelectedRows(selectCollection);
            });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "confirm":
                // 获取到选中的行数据，记录其主键字段ID，以及其单据编号
                // 返回给父页面，数据结构为<列表标识，选中的ID>以及<billNoList，单据编号>
                Map<String, List<Object>> selectedIds = new HashMap<>(16);
                for (String selectBillListKey : SELECT_BILL_LIST_KEYS) {
                    this.addSelectIds(selectedIds, selectBillListKey);
                }
                // For example, two rows picked in the finance list and one in the operate list
                // give
                // {"financebilllistap":[id1,id2],"operatebilllistap":[id3],"billNoList":[no1,no2,no3]}.
                // A list with no selection adds no key.
                this.getView().returnDataToParent(CffSerializeUtil.serializeJson(selectedIds));
                break;
            default:
                break;
        }
    }

    private void addSelectIds(Map<String, List<Object>> selectedIds, String billListKey) {
        BillList billList = this.getControl(billListKey);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // For each row, computeIfAbsent first creates the list and computeIfPresent then appends
        // to it. Bill numbers from all three lists build up in one shared list, in list order.
        selectedRows.forEach(i -> {
            selectedIds.computeIfAbsent(billListKey, key -> new ArrayList<>());
            selectedIds.computeIfPresent(billListKey, (k, v) -> {
                v.add(i.getPrimaryKeyValue());
                return v;
            });
            selectedIds.computeIfAbsent("billNoList", key -> new ArrayList<>());
            selectedIds.computeIfPresent("billNoList", (k, v) -> {
                v.add(i.getBillNo());
                return v;
            });
        });
    }
}
