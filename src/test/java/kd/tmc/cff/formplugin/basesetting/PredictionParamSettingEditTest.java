/*
 * Checks the prediction-service parameter form, which opens on one preset record and saves it. Its
 * connection test reports success only while the local service started by "server start" is
 * running. Each test gets its view from serviceOnAFreePort, and stopServer runs after each test so
 * the next starts with the service down.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;

public class PredictionParamSettingEditTest extends UserActions {

    @After
    public void stopServer() {
        act("server stop");
    }

    @Test
    public void opensOnThePresetRecordAndSavesIt() throws IOException {
        FormView view = serviceOnAFreePort();
        // The form opens on this fixed preset id, and the save leaves exactly one stored row whose
        // port matches the form.
        assertEquals(2432044170035288064L, view.getModel().getValue("id"));
        assertEquals("localhost", view.getModel().getValue("serviceaddress"));
        assertEquals(1, MemoryStore.query("cff_predict_systemparam").size());
        assertEquals(view.getModel().getValue("serviceport"), MemoryStore.query("cff_predict_systemparam").get(0).get("serviceport"));
    }

    @Test
    public void connectionTestSucceedsWhileTheServiceRuns() throws IOException {
        FormView view = serviceOnAFreePort();
        // Clears messages left from opening and saving so only the connection result remains.
        view.takeMessages();
        act("server start", "op testconnect");
        assertEquals(Collections.singletonList("success: 连接成功"), view.takeMessages());
    }

    @Test
    public void connectionTestFailsWhenTheServiceIsDown() throws IOException {
        FormView view = serviceOnAFreePort();
        view.takeMessages();
        act("op testconnect");
        assertEquals(Collections.singletonList("error: 连接失败"), view.takeMessages());
    }
}
