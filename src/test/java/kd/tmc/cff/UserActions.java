package kd.tmc.cff;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.runner.ScriptRunner;

/**
 * Drives the plugins as the start does: each test acts through the runner's actions on a fresh
 * store, as user 1; an action that fails fails the test.
 */
public abstract class UserActions {

    protected ScriptRunner runner;

    @Before
    public void startProgram() {
        MemoryStore.clear();
        FormView.closeAll();
        System.clearProperty("cff.today");
        System.clearProperty("cff.user");
        runner = new ScriptRunner(System.out);
    }

    /** Applies the actions in order and gives the page the user is on afterwards. */
    protected FormView act(String... actions) {
        for (String action : actions) {
            try {
                runner.apply(action);
            } finally {
                FormView.endRequest();
            }
        }
        return runner.current();
    }

    /** Points the preset forecasting-service record at a free loopback port, as a user saves it. */
    protected FormView serviceOnAFreePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return act("open cff_predict_systemparam", "set serviceport " + socket.getLocalPort(), "op save");
        }
    }

    /** A field's values in the rows a list shows. */
    protected static List<String> listColumn(FormView list, String field) {
        return ((ListView) list).getRows().stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /** What the plugins set on a control, such as "visible" or "enable". */
    protected static Object setting(FormView view, String control, String key) {
        return view.getControl(control).getSettings().get(key);
    }

    /** The fetch log written last. */
    protected static DynamicObject log() {
        List<DynamicObject> logs = MemoryStore.query("cff_fetch_log");
        return logs.get(logs.size() - 1);
    }
}
