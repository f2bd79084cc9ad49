/*
 * Stand-in for the host platform's push service, which sends a message to the user's browser: it
 * records each message for the start to show.
 */
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {

    private static final List<PushMessage> PUSHED = new ArrayList<>();

    public static void push(PushMessage message) {
        PUSHED.add(message);
    }

    /** The messages pushed since the last take. */
    public static List<PushMessage> takePushed() {
        List<PushMessage> taken = new ArrayList<>(PUSHED);
        PUSHED.clear();
        return taken;
    }
}
