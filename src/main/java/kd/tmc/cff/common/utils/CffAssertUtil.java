/*
 * Guards that turn a failed check into a KDBizException carrying the given message.
 */
package kd.tmc.cff.common.utils;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 校验不通过时抛出业务异常，异常信息展示给用户
 */
public class CffAssertUtil {

    public static void isNotNull(Object value, String message) {
        if (value == null) {
            throw new KDBizException(message);
        }
    }

    /**
     * EmptyUtil.isEmpty decides what counts as empty here; isNotNull rejects null only.
     */
    public static void isNotEmpty(Object value, String message) {
        if (EmptyUtil.isEmpty(value)) {
            throw new KDBizException(message);
        }
    }
}
