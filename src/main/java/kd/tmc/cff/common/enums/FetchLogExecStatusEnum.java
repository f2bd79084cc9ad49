/*
 * Lists the states a fetch log records, progressing, finished or failed, each with the stored code
 * that getValue returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 取数日志执行状态（cff_fetch_log.execstatus）：执行中，执行完成，执行失败
 */
public enum FetchLogExecStatusEnum {
    PROGRESSING("progressing"),
    FINISHED("finished"),
    FAILED("failed");

    private final String value;

    FetchLogExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
