/*
 * Form plugin for a system record. It locks the editable fields and hides the save controls when
 * the record belongs to an app other than cash-flow forecasting. It also narrows the period-type
 * F7 picker. Binding data applies the lock, and registering listeners adds the F7 hook.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.common.enums.AppTypeEnum;

/**
* @Description  体系编辑
*
*/
public class CffBodySysManageEdit extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        disableFields();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initReportF7();
    }

    private void disableFields() {
        Integer value = (Integer)getModel().getValue("apptypevalue");
        // A null app type also fails this check, so such records are locked as well.
        if (!AppTypeEnum.CFF.getValue().equals(value)) {
            // 非现金流预测应用的体系不可编辑
            getView().setEnable(false, new String[] {"name"});
            getView().setEnable(false, new String[] {"currency"});
            getView().setEnable(false, new String[] {"ratetype"});
            getView().setEnable(false,new String[] {"comment"});
            getView().setEnable(false,new String[] {"usergroupmanage"});
            getView().setEnable(false,new String[] {"usermanage"});
            // Hiding the toolbar and the save button, and not only disabling fields, leaves no way
            // to save the record.
            getView().setVisible(false, new String[] {"advcontoolbarap"});
            getView().setVisible(false, new String[] {"bar_save"});
        }
    }

    private void initReportF7() {
        BasedataEdit reportBE = getControl("rerporttype");
        // Added in registerListener so the hook exists before the user can open the F7; on each
        // open it sets the caption and adds a condition on orgreporttype to the list filter.
        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("请选择期间类型", "CffBodySysManageEdit_1", "tmc-cff-formplugin", new Object[0]));
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("orgreporttype", "=", ""));
        });
    }
}
