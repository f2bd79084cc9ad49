package kd.tmc.cff.formplugin.basesetting;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.common.enums.DimsionEnums;

/**
 * 按照预测体系过滤,维度成员过滤插件
 */
public class CffDimensionMemberFilterPlugin extends CffBaseFilterPlugin {
    @Override
    protected String getBodySystemProp() {
        return "bodysysmanage";
    }

    @Override
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList) {
        //期间与量度维度节点不展示
        return dbDataList.stream()
                .filter(e -> !DimsionEnums.PERIOD.getNumber().equals(e.get("basedata")))
                .filter(e -> !Objects.equals(DimsionEnums.METRIC.getNumber(), e.getString("basedata")))
                .collect(Collectors.toList());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //只显示有权限的预测体系下的成员
        List<Long> modelIdList = getAuthBodySystemIds();
        // The filter is appended to the base plugin's filters, so both sets apply together.
        qFilters.add(new QFilter("bodysysmanage.id", "in", modelIdList));
    }

}
