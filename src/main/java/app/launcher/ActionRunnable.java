/*
 * Posted work item whose behaviour depends on mode. Mode 0 folds one internet-probe result into
 * the status bar's failure counter and refreshes connectivity only when the reachable flag flips.
 * Mode 1 shows a short toast about a connection attempt. Any other mode sends a radio-favourite
 * mark through a raw binder transaction. The untyped fields bar and wait hold different objects in
 * each mode, so the constructor used must match the branch, or run throws ClassCastException.
 */
package app.launcher;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.renverix.atlaslauncher.GeeStatusBar;
import com.renverix.atlaslauncher.LinksActivity;

public final class ActionRunnable implements Runnable {
    /** Номер ветки: 0 — проверка интернета, 1 — сообщение о подключении, 2 — избранное радио. */
    public final int mode;

    // Поля-замыкания — тип зависит от режима.
    public final Object bar;
    /**
     * In mode 0 this is the probe's success, in mode 1 whether connecting succeeded, and in other
     * modes the favourite on/off flag written to the parcel.
     */
    public final boolean value;
    public final Object wait;

    /** Режим задаётся явно: 0 — итог проверки интернета, 2 — отметка станции радио. */
    public ActionRunnable(Object proxy, Object result, boolean flag, int latch) {
        // Mode comes from the last argument. Mode 0 expects a PeriodicProbe and a network here;
        // other values expect a MediaPanel and a FrequencyHolder.
        this.mode = latch;
        this.bar = proxy;
        this.wait = result;
        this.value = flag;
    }

    /** Сообщение о подключении. */
    public ActionRunnable(LinksActivity activity, boolean ok, String name) {
        this.mode = 1;
        this.bar = activity;
        this.value = ok;
        this.wait = name;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // Интернет считается недоступным после двух неудачных проверок подряд.
                GeeStatusBar bar = ((PeriodicProbe)this.bar).bar;
                // Results for a network that is no longer the active one are dropped, so a late
                // probe from an earlier network cannot change the counter.
                if (this.wait.equals(bar.activeNetwork)) {
                    // Example: the counter starts at 0. One failure makes it 1 and ok stays true.
                    // A second failure in a row makes it 2 and ok becomes false. Any success
                    // resets it to 0.
                    int failures = !this.value ? 1 + bar.probeFailures : 0;
                    bar.probeFailures = failures;
                    boolean ok = failures < 2;
                    // updateConnectivity runs only on a change of state, not on every probe.
                    if (ok != bar.internetChecked) {
                        bar.internetChecked = ok;
                        bar.updateConnectivity();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                LinksActivity activity = (LinksActivity) this.bar;
                Toast.makeText(activity, (this.value ? new StringBuilder("Подключаю «") :
                        new StringBuilder("Не удалось подключить «")
                        ).append((String)this.wait).append("»").toString(), Toast.LENGTH_SHORT).show();
                return;
            default:
                FrequencyHolder frequencyHolder = (FrequencyHolder) this.wait;
                // If no binder is returned, nothing is sent and the mark is silently skipped.
                IBinder radio = ((MediaPanel)this.bar).serviceClient.getMediaCenterBinder(6);
                if (radio != null) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.geely.lib.oneosapi.mediacenter.IRadioManager");
                        data.writeInt(frequencyHolder.frequency);
                        data.writeInt(frequencyHolder.band);
                        // Fields must be written in exactly the order the remote side reads them;
                        // the null strings fill positions this code has no value for.
                        data.writeString(null);
                        data.writeString(frequencyHolder.label);
                        data.writeString(null);
                        data.writeInt(frequencyHolder.stepValue);
                        data.writeInt(frequencyHolder.endValue);
                        data.writeString(null);
                        // The same flag is written twice, as 1 or 0.
                        data.writeInt(this.value ? 1 : 0);
                        data.writeInt(this.value ? 1 : 0);
                        if (radio.transact(20, data, reply, 0)) {
                            // readException rethrows an error reported by the remote side; a
                            // runtime one is caught and logged below.
                            reply.readException();
                        }
                    } catch (RemoteException | RuntimeException e) {
                        Log.w("OneOsMedia", "radio favourite failed: " + e);
                    } finally {
                        // Both parcels are recycled in finally, so they return to the pool on
                        // success, failure or a missing reply.
                        data.recycle();
                        reply.recycle();
                    }
                }
                return;
        }
    }
}
