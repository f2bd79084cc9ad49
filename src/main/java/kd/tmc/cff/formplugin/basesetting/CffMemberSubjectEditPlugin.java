/*
 * Sets the caption of the lookup list opened from the parent field to a localized title; it adds
 * no filter.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 现金流量项目编辑类
 *
 */
public class CffMemberSubjectEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initF7();
    }

    /**
    *@description 父级字段F7设置列表标题
    */
    private void initF7(){
        // Attached during registerListener, so the caption handler is in place before any lookup
        // on parent can open.
        BasedataEdit linkParentEdit = this.getControl("parent");
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("预测项目成员","CffMemberSubjectEditPlugin_1", "tmc-cff-formplugin",new Object[0]));
        });
    }
}
