/*
 * Stand-in for the host platform's AI flow action: the flow engine calls a bound action class
 * with the flow's variables and takes the map it returns as the action's output.
 */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String actionId, Map<String, String> inputs);
}
