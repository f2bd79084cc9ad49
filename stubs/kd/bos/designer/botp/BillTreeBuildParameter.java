/*
 * Stand-in for the host designer's parameters of a bill's field tree: the bill, which of its
 * entities (the bill itself, entries) give fields, and whether the primary key is one.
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
