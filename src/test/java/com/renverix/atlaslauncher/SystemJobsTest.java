/*
 * Exercises three system-facing jobs against Robolectric. The first plays a local adbd over a
 * loopback socket pair and checks that Shizuku's starter walks the ADB key handshake and runs its
 * shell command. The second sends the boot broadcast and checks that the starting receiver holds
 * it and later finishes it. The third grants notification-listener access and checks that the
 * media tile and the status bar both pick up the playing session. The app and prefs fields are not
 * declared here, so they come from JobTest.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import app.launcher.AdbMessage;
import app.launcher.MediaPanel;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest extends JobTest {
    /**
     * ADB wire-protocol command words, compared with and written into each packet's command field.
     */
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;

    /** A local adbd on a loopback port: asks for the key twice, then runs the shell open and answers. */
    private static String adbd(ServerSocket server, String answer) throws Exception {
        // accept blocks until the test's client socket is queued, and try-with-resources closes
        // the peer both on return and on a failed assertion, which the Future then reports.
        try (Socket peer = server.accept()) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            OutputStream out = peer.getOutputStream();
            // The token's bytes are never checked; the client only has to sign what it is sent.
            byte[] token = new byte[20];
            assertEquals(CNXN, ShizukuStarter.readPacket(in).command);
            ShizukuStarter.writePacket(out, AUTH, 1, 0, token);
            AdbMessage signature = ShizukuStarter.readPacket(in);
            assertEquals(256, signature.payload.length);
            // A second token in place of a CNXN rejects the signature, as an adbd that does not
            // know the key does, so the client must then offer its public key (AUTH type 3).
            ShizukuStarter.writePacket(out, AUTH, 1, 0, token);
            AdbMessage key = ShizukuStarter.readPacket(in);
            assertEquals(3, key.arg0);
            // CNXN accepts the connection; only after this may the client OPEN a stream.
            ShizukuStarter.writePacket(out, CNXN, 0x01000000, 0x40000, "device::\0".getBytes(StandardCharsets.US_ASCII));
            AdbMessage open = ShizukuStarter.readPacket(in);
            assertEquals(OPEN, open.command);
            // OKAY binds the stream, with local id 7 and the client's id as remote. WRTE carries
            // the answer, which the client must acknowledge with OKAY, and the closing CLSE must
            // be acknowledged in turn.
            ShizukuStarter.writePacket(out, OKAY, 7, open.arg0, new byte[0]);
            ShizukuStarter.writePacket(out, WRTE, 7, open.arg0, answer.getBytes(StandardCharsets.UTF_8));
            assertEquals(OKAY, ShizukuStarter.readPacket(in).command);
            ShizukuStarter.writePacket(out, CLSE, 7, open.arg0, new byte[0]);
            assertEquals(CLSE, ShizukuStarter.readPacket(in).command);
            // Returns the OPEN payload, the service string the client asked for, so the test can
            // check the exact command.
            return new String(open.payload, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shizukuStartsOverLocalAdbAfterTheKeyIsAccepted() throws Exception {
        // Port 0 takes any free port with a backlog of one. The client connects before accept runs
        // and waits in that backlog.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // adbd must run on another thread, because runAdbShell blocks on the other end of the
            // same connection.
            Future<String> opened = Executors.newSingleThreadExecutor().submit(() -> adbd(server, "started\n"));
            assertEquals("started\n", ShizukuStarter.runAdbShell(app, socket, "/data/lib/libshizuku.so"));
            // get() rethrows any failed assertion inside adbd, wrapped in an ExecutionException,
            // so the handshake checks fail this test.
            assertEquals("shell:/data/lib/libshizuku.so\0", opened.get());
        }
        assertTrue(new File(app.getFilesDir(), "adbkey.pub").exists());
        // The toast is posted through the main looper, so the looper is idled before it is read.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Всегда"));
    }

    @Test
    public void bootHoldsTheBroadcastUntilTheStarterEndsWhenShizukuIsNotInstalled() throws Exception {
        // Shizuku is handed no binder before boot, the state in which the starter has to run.
        rikka.shizuku.Shizuku.onBinderReceived(null, app.getPackageName());
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first receiver registered for BOOT_COMPLETED is taken as the starter, so this
        // depends on registration order.
        BroadcastReceiver starter = shadowOf(app).getReceiversForIntent(boot).get(0);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        // wentAsync shows that the receiver called goAsync rather than returning with the
        // broadcast finished.
        assertTrue(shadowOf(starter).wentAsync());
        BroadcastReceiver.PendingResult pending = shadowOf(starter).getOriginalPendingResult();
        // The pending result's future completes when the receiver finishes it, and the assertion
        // after the wait fails the test if that never happened.
        Hosts.await(() -> shadowOf(pending).getFuture().isDone());
        assertTrue(shadowOf(pending).getFuture().isDone());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = FakeSession.AccessChecked.class)
    public void grantedMediaAccessReachesTheMediaTileAndTheBar() throws Exception {
        // Overlay permission is granted before the bar service is created.
        ShadowSettings.setCanDrawOverlays(true);
        FakeSession player = new FakeSession(app, "com.example.music", PlaybackState.STATE_PLAYING);
        shadowOf(player.controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        // The widget layout is committed before the activity is built, because setup reads it. It
        // places widget -8 on page 0 at 960 by 480.
        prefs.edit().putString("widgets", "[{\"id\":-8,\"x\":0,\"y\":0,\"w\":960,\"h\":480,\"page\":0}]").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GeeStatusBar bar = Robolectric.buildService(GeeStatusBar.class).create().get();
        Hosts.settle();
        MediaPanel tile = (MediaPanel) home.widgetViews.get(-8);
        // The tile must show this hint while access is missing, and must drop it once the listener
        // connects.
        String hint = "Разрешите GeeLauncher доступ к уведомлениям, чтобы видеть, что играет";
        assertTrue(Views.shows(tile, hint));

        // The user allows the access in Android's settings, and Android connects the listener.
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, MediaAccessService.class), true);
        Robolectric.buildService(MediaAccessService.class).create().get().onListenerConnected();
        ShadowLooper.idleMainLooper();
        assertFalse(Views.shows(tile, hint));
        // The bar joins the session metadata as artist, an em dash, then title.
        assertEquals("Band — Song", bar.mediaTitle.getText().toString());
    }
}
