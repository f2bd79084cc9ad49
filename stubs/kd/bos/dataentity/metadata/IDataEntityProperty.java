/*
 * Stand-in for the host platform's entity property: a named field of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
