/*
 * Filters the cash flow setting list by body system. It remembers the selected bodysys filter
 * value in the page cache and limits rows to the ids returned by getAuthBodySystemIds unless the
 * skipAuthSystemCheck param is true. It refuses the new operation until a body system is chosen.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CashFlowSettingList extends CffBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        QFilter qFilter = QFilterUtil.containQFilterByKey(qFilters, "bodysys");
        // When the filter exists but its value is null, the cached id is kept as before; only the
        // absence of the filter clears it.
        if (qFilter != null) {
            if(Objects.nonNull(qFilter.getValue())) {
                getPageCache().put("bodysys", qFilter.getValue().toString());
            }
        } else {
            getPageCache().put("bodysys", null);
        }

        Object skipCheckObj = getView().getFormShowParameter().getCustomParam("skipAuthSystemCheck");
        boolean skipCheck = false;
        // Any value other than a case-insensitive "true" string leaves the check on.
        if(EmptyUtil.isNoEmpty(skipCheckObj) && Boolean.parseBoolean(skipCheckObj.toString())) {
            skipCheck = true;
        }

        if(!skipCheck){
            List<Long> modelIdList = getAuthBodySystemIds();
            qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String modelId = getPageCache().get("bodysys");
        // This reads the id cached by setFilter, so new is cancelled with a tip whenever no body
        // system filter was applied.
        if(StringUtils.equals(operateKey, "new") && StringUtils.isBlank(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "OpeningValueRuleList_0", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

}
