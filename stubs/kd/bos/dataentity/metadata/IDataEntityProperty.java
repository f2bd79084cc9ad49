/*
 * Stand-in for the host platform's entity property: a named field of an entity type and
 * the name users see.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();
}
