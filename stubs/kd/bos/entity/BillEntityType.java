/*
 * Stand-in for the host platform's main entity type of a bill (every form's entity here).
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
