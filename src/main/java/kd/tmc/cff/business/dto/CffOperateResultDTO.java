/*
 * Carries the outcome of a business operation and is built only through the two static factories.
 * success sets the flag and the payload, while fail sets only the warning message. A failed result
 * therefore has success false and null data, and a successful one has a null warning message.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;

/**
 * 业务处理结果：是否成功、失败时的提示信息及成功时的数据
 */
public class CffOperateResultDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String warnMessage;
    private T data;

    public static <T> CffOperateResultDTO<T> success(T data) {
        CffOperateResultDTO<T> result = new CffOperateResultDTO<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> CffOperateResultDTO<T> fail(String warnMessage) {
        CffOperateResultDTO<T> result = new CffOperateResultDTO<>();
        result.warnMessage = warnMessage;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public T getData() {
        return data;
    }
}
