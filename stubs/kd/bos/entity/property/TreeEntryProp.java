/*
 * Stand-in for the host platform's tree entry property: an entry whose rows name their parent
 * row's id in pid.
 */
package kd.bos.entity.property;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class TreeEntryProp extends EntryProp {

    public TreeEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    /** Rows can be deleted when none of them has a child row that is not deleted with it. */
    public static boolean canDeleteTreeEntryRows(DynamicObjectCollection rows, int[] rowIndexes) {
        Set<Object> deleted = new HashSet<>();
        for (int index : rowIndexes) {
            deleted.add(rows.get(index).getPkValue());
        }
        for (DynamicObject row : rows) {
            if (deleted.contains(row.get("pid")) && !deleted.contains(row.getPkValue())) {
                return false;
            }
        }
        return true;
    }
}
