/*
 * Generates a globally unique id through DB and returns it as decimal text.
 */
package kd.tmc.cff.common.utils;

import kd.bos.db.DB;

/**
 * 全局唯一标识
 */
public class GlobalIdUtil {

    /** 全局唯一 id 的文本 */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
