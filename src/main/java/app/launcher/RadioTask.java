/*
 * Tunes the radio in two steps. Mode 0 only queues a mode 1 copy of itself through runWhenBound,
 * so the tuning runs once the media service is bound. Mode 1 sets the station, tries a direct
 * binder transaction with the band and frequency, falls back to the client's tune() when that does
 * not confirm, and then schedules ActionTask 23 on the controller after 600 ms.
 */
package app.launcher;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/** Radio tuning job: waits for the service binding, then tunes through the radio binder. */
public final class RadioTask implements Runnable {
    public final FrequencyHolder request;
    public final MediaPanel controller;
    public final int mode;

    public RadioTask(MediaPanel controller, FrequencyHolder request, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.request = request;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // The same controller and request are reused, so the queued copy tunes exactly
                // what was asked for.
                controller.serviceClient.runWhenBound(
                        new RadioTask(controller, request, 1));
            }
            default -> {
                controller.serviceClient.setStation(request.band);
                int zigZag = request.band;
                int sentinel = request.frequency;
                IBinder player = controller.serviceClient.getMediaCenterBinder(6);

                // IRadioManager transaction 31; if it does not report success,
                // fall back to tune().
                int committed = 0;
                // Without a binder, committed stays 0 and the fallback tune() is used.
                if (player != null) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.geely.lib.oneosapi.mediacenter.IRadioManager");
                        // The argument order is fixed by the remote interface: band, frequency,
                        // three null strings, two zero ints, a null string and a zero int.
                        // Changing it breaks the call.
                        data.writeInt(zigZag);
                        data.writeInt(sentinel);
                        data.writeString(null);
                        data.writeString(null);
                        data.writeString(null);
                        data.writeInt(0);
                        data.writeInt(0);
                        data.writeString(null);
                        data.writeInt(0);
                        player.transact(31, data, reply, 0);
                        // readException rethrows an error reported by the remote side as a
                        // RuntimeException, which the catch below logs before falling back.
                        reply.readException();
                        if (reply.readInt() != 0) committed = 1;
                    } catch (RemoteException | RuntimeException e) {
                        Log.w("OneOsMedia",
                                "binder com.geely.lib.oneosapi.mediacenter.IRadioManager#31 failed: " + e);
                    } finally {
                        // Both parcels are recycled on every path, including after a failed
                        // transaction.
                        data.recycle();
                        reply.recycle();
                    }
                }
                if (committed == 0) {
                    controller.serviceClient.tune(zigZag, sentinel);
                }
                // The follow-up action is posted 600 ms later whether the binder call or the
                // fallback did the tuning.
                controller.postDelayed(
                        new ActionTask(controller, 23), 600L);

            }
        }
    }
}
