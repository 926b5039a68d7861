package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import app.launcher.RawFrame;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest extends JobTest {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;

    /** A local adbd on a loopback port: asks for the key twice, then runs the shell open and answers. */
    private static String adbd(ServerSocket server, String answer) throws Exception {
        try (Socket peer = server.accept()) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            OutputStream out = peer.getOutputStream();
            byte[] token = new byte[20];
            assertEquals(CNXN, ShizukuStarter.readPacket(in).width);
            ShizukuStarter.writePacket(out, AUTH, 1, 0, token);
            RawFrame signature = ShizukuStarter.readPacket(in);
            assertEquals(256, signature.pixels.length);
            ShizukuStarter.writePacket(out, AUTH, 1, 0, token);
            RawFrame key = ShizukuStarter.readPacket(in);
            assertEquals(3, key.height);
            ShizukuStarter.writePacket(out, CNXN, 0x01000000, 0x40000, "device::\0".getBytes(StandardCharsets.US_ASCII));
            RawFrame open = ShizukuStarter.readPacket(in);
            assertEquals(OPEN, open.width);
            ShizukuStarter.writePacket(out, OKAY, 7, open.height, new byte[0]);
            ShizukuStarter.writePacket(out, WRTE, 7, open.height, answer.getBytes(StandardCharsets.UTF_8));
            assertEquals(OKAY, ShizukuStarter.readPacket(in).width);
            ShizukuStarter.writePacket(out, CLSE, 7, open.height, new byte[0]);
            assertEquals(CLSE, ShizukuStarter.readPacket(in).width);
            return new String(open.pixels, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shizukuStartsOverLocalAdbAfterTheKeyIsAccepted() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Future<String> opened = Executors.newSingleThreadExecutor().submit(() -> adbd(server, "started\n"));
            assertEquals("started\n", ShizukuStarter.runAdbShell(app, socket, "/data/lib/libshizuku.so"));
            assertEquals("shell:/data/lib/libshizuku.so\0", opened.get());
        }
        assertTrue(new File(app.getFilesDir(), "adbkey.pub").exists());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Всегда"));
    }

    @Test
    public void bootStartsTheStarterWhichEndsWhenShizukuIsNotInstalled() throws Exception {
        rikka.shizuku.Shizuku.onBinderReceived(null, app.getPackageName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 20 && ShizukuStarter.starting.get(); i++) Thread.sleep(50);
        assertFalse(ShizukuStarter.starting.get());
    }

    @Test
    public void notificationAccessFeedsTheShade() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        GeeStatusBar bar = Robolectric.buildService(GeeStatusBar.class).create().get();
        bar.shadePanel.show();
        MediaAccessService listener = Robolectric.buildService(MediaAccessService.class).create().get();
        listener.onListenerConnected();
        assertEquals(listener, MediaAccessService.instance);
        Notification note = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Сообщение").setContentText("Привет").build();
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 1,
                null, 10001, 0, 0, note, android.os.Process.myUserHandle(), 0L);
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(bar.shadePanel.rootView, "Привет"));
        listener.onListenerDisconnected();
        assertNull(MediaAccessService.instance);
    }

    @Test
    public void carValueBroadcastsReachTheGestureService() {
        GestureFilterService service = Robolectric.buildService(GestureFilterService.class).create().get();
        app.sendBroadcast(new Intent(GestureFilterService.ACTION_FLOAT_VALUE)
                .putExtra("id", 538248704).putExtra("area", Integer.MIN_VALUE).putExtra("value", "3.5"));
        app.sendBroadcast(new Intent(GestureFilterService.ACTION_INT_VALUE)
                .putExtra("id", 268567040).putExtra("area", 8).putExtra("value", "2.6"));
        app.sendBroadcast(new Intent(GestureFilterService.ACTION_FLOAT_VALUE).putExtra("id", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(3.5f, service.floatValues.get("538248704_-2147483648"), 0f);
        assertEquals(3, (int) service.intValues.get("268567040_8"));
        assertEquals(1, service.floatValues.size());
    }
}
