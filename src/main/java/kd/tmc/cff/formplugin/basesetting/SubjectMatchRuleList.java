/*
 * List plugin for subject match rules. It names "bodysys" as the body system property for its base
 * filter plugin. On each filter pass, it stores the chosen body system value in the page cache,
 * where a child edit form reads it to prefill new rules. It always limits the rows to body systems
 * the user is authorized for.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.utils.QFilterUtil;

/**
 * @ClassName SubjectMatchRuleList
 * @Description 科目匹配规则表列表
 */
public class SubjectMatchRuleList extends CffBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        QFilter qFilter = QFilterUtil.containQFilterByKey(qFilters, "bodysys");
        if (qFilter != null) {
            if (Objects.nonNull(qFilter.getValue())) {
                this.getPageCache().put("bodysys", qFilter.getValue().toString());
            }
        } else {
            // With no body system filter the cached value is cleared, so a new rule does not
            // inherit a stale body system.
            this.getPageCache().put("bodysys", null);
        }
       //业务主体体系筛选权限
        List<Long> modelIdList = getAuthBodySystemIds();
        // This restriction is added on top of any body system the user picked, so both conditions
        // apply.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

}
