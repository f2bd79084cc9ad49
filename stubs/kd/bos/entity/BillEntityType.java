/*
 * Stand-in for the host platform's main entity type of a bill. The metadata files here don't tell
 * bills from other forms, so no type is one; code that asks gets the general answer.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
