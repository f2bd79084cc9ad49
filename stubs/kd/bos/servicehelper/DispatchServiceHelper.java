/*
 * Stand-in for the host platform's call of another app's service. No other app runs here: each
 * call is recorded (the runner prints it) and answers null.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DispatchServiceHelper {

    private static final List<String> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(cloudId + "." + appId + "." + serviceName + "." + methodName + Arrays.toString(params));
        return null;
    }

    /** The calls made since the last time, oldest first. */
    public static List<String> takeCalls() {
        List<String> calls = new ArrayList<>(CALLS);
        CALLS.clear();
        return calls;
    }
}
