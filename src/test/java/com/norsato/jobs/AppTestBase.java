package com.norsato.jobs;

import backend.Backend;

import com.norsato.core.data.DataModule;
import com.norsato.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

/**
 * Each test runs the app under the host helper against its own backend replacement, started from
 * stubs/backend/data.txt on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected AppHost host;

    @Before
    public void startBackendAndHost() throws Exception {
        backend = new Backend(Path.of("stubs/backend/data.txt"));
        backend.start(0);
        host = new AppHost().useBackend(backend.server.getAddress().getPort());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected DataModule data() {
        return new DataModule(host.app);
    }

    /** Activates with the data file's invite code and closes the dialog, which leads to Home. */
    protected AppHost activate() {
        return host.launch().type("uiInviteCode", "ABC-123").tap("Activate").tap("OK");
    }

    /** What the backend has recorded of the one device activated. */
    protected String backendLog() {
        return backend.devices().get(0).log.toString();
    }
}
