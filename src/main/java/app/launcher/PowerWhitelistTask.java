package app.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * Starts playback in a media app in two steps. Mode 0 reaches the device-idle service through a
 * Shizuku-wrapped binder and reflection. It asks that service to put one fixed package on the
 * temporary power-save whitelist for 8000 ms. Whatever the result, it then posts mode 1 on the
 * panel. Mode 1, or any mode that is not 0, broadcasts a play key press to the given component.
 */
public final class PowerWhitelistTask implements Runnable {
    public final int mode;
    public final MediaPanel service;
    public final ComponentName component;

    public PowerWhitelistTask(MediaPanel service, ComponentName component, int mode) {
        this.mode = mode;
        this.service = service;
        this.component = component;
    }

    @Override
    public final void run() {
        ComponentName target = component;
        MediaPanel pkg = service;
        switch (mode) {
            case 0:
                try {
                    IBinder idleBinder = SystemServiceHelper.getSystemService("deviceidle");
                    // Reflection is used because IDeviceIdleController is a hidden platform
                    // interface. Wrapping the binder in ShizukuBinderWrapper sends the call
                    // through Shizuku.
                    Object proxy = Class.forName("android.os.IDeviceIdleController$Stub")
                            .getMethod("asInterface", IBinder.class)
                            .invoke(null, new ShizukuBinderWrapper(idleBinder));
                    // The lookup needs this exact four-parameter signature. If the method is
                    // missing, the NoSuchMethodException is caught below and only logged.
                    proxy.getClass()
                            .getMethod("addPowerSaveTempWhitelistApp", new Class[]{String.class, long.class, int.class, String.class})
                            .invoke(proxy, new Object[]{
                                "ru.yandex.mobile.fmradio",
                                8000L,
                                0,
                                "GeeLauncher media card"
                            });
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    Log.w("GeeClimate", "Cannot allow ru.yandex.mobile.fmradio to start in the background", ex);
                }
                // This is posted rather than run inline, and it is reached even after a failure,
                // so the play broadcast is always attempted.
                pkg.post(new PowerWhitelistTask(pkg, target, 1));
                return;
            default:
                // Press and release the play key on the target media receiver
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .setComponent(target)
                            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY));
                    pkg.homeActivity.sendBroadcast(intent);
                }
                return;
        }
    }
}
