/*
 * Stand-in for the shared treasury library's property picker (form fbp_selectprop): one row per
 * header field of the entity, with the properties of the records its base-data fields refer to
 * and the primary key when asked. The user ticks rows; ok returns the ticked keys (the first only,
 * unless several may be picked) as a JSON list and closes.
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectEntityPropPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "props";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        if (Boolean.TRUE.equals(parameter.getCustomParam("includePKField"))) {
            addRow(rows, "id", "id");
        }
        EntityType type = EntityMetadataCache.getDataEntityType(parameter.getCustomParam("entityNumber"));
        for (IDataEntityProperty property : type.getFields().values()) {
            addRow(rows, property.getName(), caption(property));
            if (property instanceof BasedataProp && Boolean.TRUE.equals(parameter.getCustomParam("includeRefProp"))) {
                EntityType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                for (IDataEntityProperty refProperty : refType.getFields().values()) {
                    addRow(rows, property.getName() + "." + refProperty.getName(), caption(property) + "." + caption(refProperty));
                }
            }
        }
    }

    private static String caption(IDataEntityProperty property) {
        return property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
    }

    private static void addRow(DynamicObjectCollection rows, String key, String caption) {
        DynamicObject row = rows.addNew();
        row.set("propkey", key);
        row.set("propname", caption);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!"ok".equals(args.getOperateKey())) {
            return;
        }
        List<String> picked = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("selected")) {
                picked.add(row.getString("propkey"));
            }
        }
        if (!Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("multiSelect")) && picked.size() > 1) {
            picked = picked.subList(0, 1);
        }
        getView().returnDataToParent(JSON.toJSONString(picked));
        getView().close();
    }
}
