/*
 * Names the kinds of fetch log, forecast, historical in/out and balance, each with the code that
 * getValue returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 取数日志类型（cff_fetch_log.logtype）
 */
public enum LogTypeEnum {
    FORECAST("forecast"),
    HISTORY_INOUT("historyinout"),
    BALANCE("balance");

    private final String value;

    LogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
