/*
 * Stand-in for the host platform's database access: ids come from the in-memory store's counter.
 */
package kd.bos.db;

import kd.bos.orm.MemoryStore;

public class DB {

    public static long genGlobalLongId() {
        return MemoryStore.genId();
    }
}
