package kd.tmc.cff;

import org.junit.Before;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.runner.ScriptRunner;

/**
 * Drives the plugins as the start does: each test acts through the runner's actions on a fresh
 * store; an action that fails fails the test.
 */
public abstract class UserActions {

    protected ScriptRunner runner;

    @Before
    public void startProgram() {
        MemoryStore.clear();
        FormView.closeAll();
        System.clearProperty("cff.today");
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
}
