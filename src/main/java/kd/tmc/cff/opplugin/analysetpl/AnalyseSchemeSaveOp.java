/*
 * Walks each scheme's chart entry row by row inside the save transaction. Chart component JSON
 * passed by the page as an operation variable is saved, and the saved component's id is then
 * written back into the row; whether the scheme is a copy decides between reusing the linked id
 * and making a separate component.
 */
package kd.tmc.cff.opplugin.analysetpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分析方案保存（save）：变量 cache:analysescheme:newchart:行号 中的图表组件 JSON 保存为 cff_chart_components
 * 并关联到图表明细的该行；行已关联组件时覆盖该组件。复制而来的方案（变量 cache:analysescheme:fromcopy:）
 * 保存为新组件，未改动的行也复制一份源方案的组件，不与源方案共用
 */
public class AnalyseSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // parseBoolean gives false for a missing variable or any text but true.
        boolean fromCopy = Boolean.parseBoolean(getOption().getVariableValue("cache:analysescheme:fromcopy:"));
        MainEntityType componentType = EntityMetadataCache.getDataEntityType("cff_chart_components");
        for (DynamicObject scheme : e.getDataEntities()) {
            DynamicObjectCollection chartEntry = scheme.getDynamicObjectCollection("chart_entry");
            // Variable names use the zero-based row index, so rows must be in the order the page
            // used when storing them.
            for (int row = 0; row < chartEntry.size(); row++) {
                DynamicObject linked = chartEntry.get(row).getDynamicObject("chart_component");
                String json = getOption().getVariableValue("cache:analysescheme:newchart:" + row);
                DynamicObject component;
                if (EmptyUtil.isNoEmpty(json)) {
                    component = CffSerializeUtil.deSerializerFromString(componentType, json);
                    // When editing, a component without its own id takes the row's linked id, so
                    // the save overwrites that component instead of adding one.
                    if (!fromCopy && EmptyUtil.isEmpty(component.getPkValue()) && linked != null) {
                        component.set("id", linked.getPkValue());
                    }
                } else if (fromCopy && linked != null) {
                    component = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
                    DynamicObjectUtil.copy(linked, component, new String[]{"id"});
                } else {
                    // Not a copy and nothing new: the row keeps its current link.
                    continue;
                }
                SaveServiceHelper.save(new DynamicObject[]{component});
                // Read after the save, so a new component is linked by its stored id.
                chartEntry.get(row).set("chart_component", component.getPkValue());
            }
        }
    }
}
