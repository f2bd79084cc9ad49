/*
 * Sets up the batch-add period form: the reporttype lookup gets a caption and an extra filter, and
 * the startyear date picker gets a lower bound.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 批量新增-方案报告期间-更改类型
 *
 */
public class CffPeriodBatchAddEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initControlEvi();
    }

    /**
    *@description 自定义报告期间过滤，开始时间过滤
    */
    private void initControlEvi(){
        BasedataEdit reportTypeF7 = this.getView().getControl("reporttype");
        reportTypeF7.addBeforeF7SelectListener(evt -> {
            //自定义报告期间过滤非同名自定义期间类型
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("请选择期间类型",
                    "CffBodySysManageEdit_1", "tmc-cff-formplugin",new Object[0]));
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // The filter is appended to the list's existing QFilters, so it narrows the list
            // rather than replacing earlier conditions.
            qFilters.add(new QFilter("orgreporttype","=",""));
        });

        //开始时间最小值
        DateEdit startDayEdit = this.getView().getControl("startyear");
        // The minimum is computed once, when listeners register, by passing the current date and
        // 10 to DateUtils.getLastYear; it is not recomputed each time the picker opens.
        startDayEdit.setMinDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 10));
    }
}
