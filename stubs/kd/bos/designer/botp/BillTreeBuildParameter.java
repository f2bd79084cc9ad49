/*
 * Stand-in for the host designer's parameter of a bill's field tree: the bill, the entities
 * (the bill itself and entries) whose fields the tree offers, and whether the primary key is one.
 */
package kd.bos.designer.botp;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    private final MainEntityType entityType;
    private final Set<String> selectedEntity = new LinkedHashSet<>();
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
