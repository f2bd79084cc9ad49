/*
 * Stand-in for the host platform's operation service: runs an operation of an entity, as its
 * metadata names it (see kd.bos.mvc.FormConfig), on records. The operation plugin the metadata
 * names runs first and may change the records and the result; then the operation's type does its
 * work: save, delete, submit, audit, enable, disable, or nothing.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.FormConfig;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        String entity = EntityMetadataCache.getDataEntityType(entityNumber).getName();
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = MemoryStore.get(entity, pk);
            if (stored != null) {
                dataEntities.add(MemoryStore.copy(stored));
            }
        }
        return executeOperate(operationKey, entityNumber, dataEntities.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        FormConfig config = FormConfig.get(entityNumber);
        String spec = config.getOperation(operationKey);
        if (spec == null) {
            throw new IllegalArgumentException(entityNumber + " has no operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        AbstractOperationServicePlugIn plugin = config.createOpPlugin(operationKey);
        if (plugin != null) {
            plugin.setContext(result, option);
            // Only beginOperationTransaction reaches the plugin here, while the host platform also
            // calls its other operation events, such as onAddValidators,
            // beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction, and runs the operation's validators; logic placed
            // in those events never runs under this stub.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
        }
        String type = spec.split(":", 2)[0];
        for (DynamicObject data : result.isSuccess() ? dataEntities : new DynamicObject[0]) {
            boolean done = true;
            switch (type) {
                case "submit":
                case "audit":
                case "enable":
                case "disable":
                    String field = type.endsWith("able") ? "enable" : "billstatus";
                    if (data.containsProperty(field)) {
                        data.set(field, "enable".equals(type) ? "1" : "disable".equals(type) ? "0" : "submit".equals(type) ? "B" : "C");
                    }
                    MemoryStore.save(data);
                    break;
                case "save":
                    MemoryStore.save(data);
                    break;
                case "delete":
                    done = MemoryStore.delete(data.getDynamicObjectType().getName(), data.getPkValue());
                    result.setSuccess(done && result.isSuccess());
                    break;
                default:
                    done = false;
                    break;
            }
            if (done) {
                result.getSuccessPkIds().add(data.getPkValue());
            }
        }
        return result;
    }
}
