/*
 * Stand-in for the host platform's batch import of records read from a file. The import plugin
 * of the entity ("importPlugin" in its metadata) sees the records before they are saved and may
 * change them, log and drop rows, or refuse the whole batch; then each record's base-data fields
 * are looked up by the id, number or name given ("importprop") and the record is saved. A record
 * whose base data is not found is logged as failed and left out.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /** Imports the records (one JSON object each, numbered from 1) into the entity; gives the log. */
    public ImportLogger importData(String entityName, JSONArray records) {
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            billDatas.add(new ImportBillData(records.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        beforeSave(billDatas, logger);
        for (ImportBillData billData : billDatas) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
            try {
                fill(record, billData.getData());
            } catch (IllegalArgumentException e) {
                logger.log(billData.getStartIndex(), e.getMessage()).fail();
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
            logger.log(billData.getStartIndex(), "saved " + record.getPkValue());
        }
        return logger;
    }

    private static void fill(DynamicObject record, JSONObject data) {
        for (String key : data.keySet()) {
            IDataEntityProperty property = record.getDynamicObjectType().getProperty(key);
            if (property instanceof EntryProp) {
                for (Object row : (JSONArray) data.get(key)) {
                    fill(record.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else if (property instanceof BasedataProp) {
                record.set(key, reference((BasedataProp) property, (Map<?, ?>) data.get(key)));
            } else if (property != null) {
                record.set(key, ((DynamicProperty) property).convert(data.get(key)));
            }
        }
    }

    private static Object reference(BasedataProp property, Map<?, ?> value) {
        String importProp = value.get("importprop") == null ? "number" : value.get("importprop").toString();
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(property.getBaseEntityId(),
                new QFilter[]{new QFilter(importProp, "=", value.get(importProp))}, null, 1);
        if (ids.isEmpty()) {
            throw new IllegalArgumentException(property.getName() + ": no " + property.getBaseEntityId() + " with " + importProp + " " + value.get(importProp));
        }
        return ids.get(0);
    }
}
