package com.obnenor.dialock;

import android.content.Intent;

import com.obnenor.dialock.host.Device;
import com.obnenor.dialock.host.Fakes;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import retrofit.RestAdapter;
import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One server stand-in for the whole run on free ports of 127.0.0.1, the app pointed at it, the
 * phone's fakes installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ME = "+12125550101";
    static final String PEER = "+12125550102";
    /**
     * Static so a single server serves every test in the run; it is never stopped between tests.
     */
    static Server server;

    MySuperApp app;
    Peer peer;
    ActivityStart main;

    void startWithPeer() throws Exception {
        peer = new Peer(PEER, server.restPort());
        Fakes.addContact("Bob", PEER);
        // A second contact who never registers on the server, so contact lists can show one app
        // user or both contacts.
        Fakes.addContact("Carol", "+12125550103");
        signIn(ME);
        main = startMain().get();
        waitFor("peer online", () -> app.findInListOnlineVoid(PEER).statusOnline == 0);
    }

    @Before
    public void setUpApp() throws IOException {
        // Only the first test starts the server, so its ports and the properties below stay fixed
        // for the run.
        if (server == null) {
            // Port 0 for each of the REST, TCP and STUN listeners lets the system pick free ports.
            server = Server.start(0, 0, 0);
            System.setProperty("dialock.rest_port", String.valueOf(server.restPort()));
            System.setProperty("dialock.tcp_port", String.valueOf(server.tcpPort()));
            System.setProperty("dialock.stun_port", String.valueOf(server.stunPort()));
        }
        app = (MySuperApp) RuntimeEnvironment.getApplication();
        // Rebuilt every test because tests replace app.service with an unreachable one and later
        // tests need the real one back.
        app.apiInit();
        Device.install();
        // Paired with releaseExit in stopApp so the trap never outlives the test that set it.
        Device.trapExit();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // ten minutes: a looping tone never restarts within a test
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
    }

    @After
    public void stopApp() throws IOException {
        app.ExitProcedure();
        // Null in tests that never create a peer.
        if (peer != null) peer.close();
        Device.releaseExit();
    }

    void signIn(String phone) {
        app.selfInfo.phone = phone;
        // Stores the phone number set just above, so the app treats this phone as signed in.
        app.SaveSettings();
        // the phone book is taken as already uploaded, so the start does not restart the app
        app.getSharedPreferences("diaLock_rest", 0).edit().putBoolean("restartOnDiffer", true).commit();
    }

    /** The app's server as it is when it does not answer: a port of 127.0.0.1 that nothing listens on. */
    static MyApiService unreachableServer() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening,
        // so requests to it fail with a refused connection rather than a timeout.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        return new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + closedPort).build().create(MyApiService.class);
    }

    ActivityController<ActivityStart> startMain() {
        // setup() takes the screen through create, start and resume, so its views and list
        // adapters exist on return.
        return Robolectric.buildActivity(ActivityStart.class).setup();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A 40-second budget; a condition already true on the first check returns at once without
        // settling.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Lets the app run for 50 ms between checks, so its pending work can reach the state
            // being waited for.
            Device.settle(50);
        }
    }

    Intent nextActivity() {
        // Runs pending looper tasks first so an activity the app starts from posted work is
        // recorded; the result is null if nothing was started.
        Device.idle(0);
        return shadowOf(app).getNextStartedActivity();
    }
}
