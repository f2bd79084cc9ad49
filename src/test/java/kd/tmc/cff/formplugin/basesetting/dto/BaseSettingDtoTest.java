/*
 * Checks the two tree converters of the base setting DTOs. Member rows from the store become a
 * parent-child tree, which flatTree turns back into a parent-first list. Cash-flow setting tree
 * entries become node DTOs that carry the parent id, member id and amounts.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;

public class BaseSettingDtoTest extends UserActions {

    @Test
    public void membersBecomeATreeWhateverTheirOrderAndFlattenParentsFirst() {
        act("seed examples/basesetting.seed.json");
        // Adds a second child, S0102, under member 21 next to the seeded S0101.
        MemoryStore.loadSeed("{\"cff_member\": [{\"id\": 23, \"number\": \"S0102\", \"parent\": 21, \"level\": 2}]}");
        List<DynamicObject> members = new ArrayList<>(MemoryStore.query("cff_member"));
        // Reversing hands children over before their parent, so the tree must not depend on input
        // order.
        Collections.reverse(members);
        List<BaseMemberTreeDTO> roots = BaseMemberTreeDTO.convertToBaseMemberTree(members);
        assertEquals(1, roots.size());
        assertEquals("S01", roots.get(0).getNumber());
        // A leaf has a null children list, not an empty one.
        assertNull(roots.get(0).getChildren().get(0).getChildren());
        List<BaseMemberTreeDTO> flat = new ArrayList<>();
        BaseMemberTreeDTO.flatTree(flat, roots.get(0));
        // The parent comes first, then its children in the order reached from the reversed input,
        // so S0102 comes before S0101.
        assertEquals(Arrays.asList("S01", "S0102", "S0101"), flat.stream().map(BaseMemberTreeDTO::getNumber).collect(Collectors.toList()));
    }

    @Test
    public void treeRowsKeepOrderAndMissingMemberBecomesZero() {
        act("seed examples/basesetting.seed.json");
        DynamicObject setting = new DynamicObject(EntityMetadataCache.getDataEntityType("cff_cashflow_setting"));
        DynamicObjectCollection rows = setting.getDynamicObjectCollection("treeentry");
        DynamicObject top = rows.addNew();
        top.set("id", 7L);
        top.set("member", MemoryStore.get("cff_member", 21));
        top.set("capitalceiling", new BigDecimal("900"));
        DynamicObject child = rows.addNew();
        child.set("id", 8L);
        child.set("pid", 7L);
        // Row 8 points to row 7 through pid and has no member.
        child.set("description", "无成员");
        List<CashFlowTreeNodeDTO> nodes = CashFlowTreeNodeDTO.convertTreeNodes(rows);
        assertEquals(Long.valueOf(21L), nodes.get(0).getMemberId());
        // compareTo ignores scale, so 900 and 900.00 both pass.
        assertEquals(0, new BigDecimal("900").compareTo(nodes.get(0).getCapitalceiling()));
        assertEquals(Long.valueOf(7L), nodes.get(1).getParentId());
        // A row without a member gives member id 0, not null.
        assertEquals(Long.valueOf(0L), nodes.get(1).getMemberId());
        assertEquals("无成员", nodes.get(1).getDescription());
    }
}
