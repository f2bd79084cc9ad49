/*
 * Opens the member tree selector through DimMemberTreeUtils.buildMemberTreeCustomF7 from a plugin
 * bound to a seeded cash flow setting form, then reads back the parameter the selector was given.
 * open checks that the selector is cff_treedataselect shown modally with close callback
 * pickmember, and parses its custom parameter, stored as JSON under the
 * TreeDataSelectedPluginParam class name. The test checks the title, tree entity and parent
 * property, and evaluates the serialized left-tree filter against stored members.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.cff.common.enums.CffDimensionEnum;

public class DimMemberTreeUtilsTest extends UserActions {

    private TreeDataSelectedPluginParam open(CffDimensionEnum dimension, Long dimensionId) {
        // The builder gets a plugin bound to the form view; the selector opens from that view and
        // becomes the current one.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(act("seed examples/systems.seed.json", "edit cff_cashflow_setting 301"));
        // Model 101, key pickmember, member 2017 preselected and filterDisable(true), under which
        // the left-tree filter also tests enable.
        DimMemberTreeUtils.buildMemberTreeCustomF7(DimMemberTreeUtils.memberTreeCustomParamBuilder().dimensionEnum(dimension)
                .dimensionId(dimensionId).modelId(101L).plugin(plugin).key("pickmember")
                .selectedIds(Collections.singletonList(2017L)).filterDisable(true).build());
        FormView selector = runner.current();
        assertEquals("cff_treedataselect", selector.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, selector.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("pickmember", selector.getFormShowParameter().getCloseCallBack().getActionId());
        return JSON.parseObject((String) selector.getFormShowParameter().getCustomParam(TreeDataSelectedPluginParam.class.getName()),
                TreeDataSelectedPluginParam.class);
    }

    @Test
    public void memberSelectorShowsTheDimensionsEnabledMembersOfTheSystem() {
        TreeDataSelectedPluginParam param = open(CffDimensionEnum.CUSTOM, 1016L);
        assertEquals("项目", param.getTitle());
        assertEquals("cff_member", param.getLeftTreeEntityName());
        assertEquals("parent.id", param.getRightTreeProp().getParentIdPropName());
        // The filter is rebuilt from its serialized string and tested against store records: it
        // accepts member 2017 for dimension 1016 and rejects 2013.
        QFilter filter = QFilter.fromSerializedString(param.getLeftTreeQFilterStr());
        assertTrue(filter.test(MemoryStore.get("cff_member", 2017)));
        assertFalse(filter.test(MemoryStore.get("cff_member", 2013)));
        // Disabling 2017 makes the same filter reject it.
        MemoryStore.get("cff_member", 2017).set("enable", "0");
        assertFalse(filter.test(MemoryStore.get("cff_member", 2017)));
        // The currency dimension is opened with a null dimension id, and its filter accepts member
        // 2013.
        param = open(CffDimensionEnum.CURRENCY, null);
        assertEquals("币别", param.getTitle());
        assertTrue(QFilter.fromSerializedString(param.getLeftTreeQFilterStr()).test(MemoryStore.get("cff_member", 2013)));
    }
}
