/*
 * Stand-in for the host platform's entity property: a named field of an entity type, and its caption.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** The caption of the field, null when the metadata gives none. */
    LocaleString getDisplayName();
}
