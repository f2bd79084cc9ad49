package kd.tmc.cff.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.common.bean.UserAuthModel;

public class ModelHelperTest extends UserActions {

    @Test
    public void managersSeeEveryOrganizationOthersTheirOwnRows() {
        act("seed examples/systems.seed.json");
        UserAuthModel scope = ModelHelper.getAuthScopeModelWithCheckManager("cff", "cff_cashflow_setting");
        assertEquals(Arrays.asList(101L, 102L, 105L), scope.getSystemIds());
        assertEquals(Arrays.asList(2011L, 2012L, 2021L), scope.getOrgIds());
        assertEquals(Arrays.asList(101L, 102L, 103L, 105L), ModelHelper.getAuthModelId());
        assertEquals(Arrays.asList(11L, 12L), ModelHelper.getUserPermOrgResult(1L, "", "cff", "", "").getHasPermOrgs());
    }

    @Test
    public void userGroupsGrantSystemsWithAllTheirOrganizations() {
        act("seed examples/systems.seed.json");
        MemoryStore.loadSeed("{\"bos_usergroup\": [{\"id\": 5, \"number\": \"G1\", \"userentry\": [{\"user\": 2}]}]}");
        MemoryStore.get("cff_bodysysmanage", 101).getDynamicObjectCollection("usergroupmanage").addNew().set("usergroup", 5L);
        System.setProperty("cff.user", "2");
        assertEquals(Arrays.asList(101L, 104L), ModelHelper.getAuthModelId("cff"));
        assertEquals(Arrays.asList(2011L, 2012L, 2041L), ModelHelper.getOrgAuthScopeWithCheckManager("cff", "cff_cashflow_setting"));
        MemoryStore.get("cff_bodysysmanage", 101).set("enable", "0");
        assertEquals(Collections.singletonList(104L), ModelHelper.getSystemAuthScopeWithCheckManager("cff", "cff_cashflow_setting"));
        assertTrue(ModelHelper.getUserPermOrgResult(2L, "", "cff", "", "").hasAllOrgPerm());
    }
}
