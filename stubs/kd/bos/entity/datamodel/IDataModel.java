/*
 * Stand-in for the host platform's page data model.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The page's record; entries are always loaded here. */
    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** Between beginInit and endInit, set values reach no change listener. */
    void beginInit();

    void endInit();

    /** Adds a row to an entry, as current row; the change listeners hear afterAddRow. */
    int createNewEntryRow(String entryKey);

    /** Adds a child row under the row of a tree entry, after the rows already below it. */
    int insertEntryRow(String entryKey, int parentRow);

    /** Adds count rows after the row (at the end when it is past the last row). */
    int[] appendEntryRow(String entryKey, int row, int count);

    /** Adds rows to an entry; the change listeners hear one afterAddRow. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);
}
