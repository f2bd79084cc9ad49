/*
 * Stand-in for the shared treasury library's options of an entity's field tree: the entity,
 * whether its entries' fields are read too, and the kind of expression the fields are for (the
 * tree is the same for every kind here, so the kind is not kept).
 */
package kd.tmc.fbp.common.util;

import kd.bos.entity.MainEntityType;

public class EntityFieldTreeOption {

    private MainEntityType entityType;
    private boolean readEntryEntity = true;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public void setExprType(ExpressionType exprType) {
    }
}
