/*
 * A single Runnable carries two unrelated jobs, and the constructor used to build it fixes kind;
 * each constructor stores its arguments in the generic fields, and run() casts them back. Kind 0
 * records a dock child's position into two one-element int arrays and gives that child a raised,
 * enlarged, faded look. Kind 1 sends the device address in a raw binder transaction to the
 * media-center binder. It then posts the outcome, success or failure, to the UI thread through an
 * ActionRunnable.
 */
package app.launcher;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.LinearLayout;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.LinksActivity;

/**
 * Runnable for two tasks: lifting a dock item for dragging (kind 0) and handing a Bluetooth
 * device to the OneOS music manager (kind 1).
 */
public final class ActionRunnable3 implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object state;
    public final Object payload;
    public final Object extra;

    /**
     * Kind 0: state and payload are one-element arrays that receive the child's index, so the
     * caller reads the result through them; extra is the dock child being lifted.
     */
    public ActionRunnable3(HomeActivity activity, int[] state, LinearLayout extra, int[] payload) {
        this.kind = 0;
        this.activity = activity;
        this.state = state;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Kind 1: state is the client that supplies the binder, payload is the device, and extra is a
     * string handed on unchanged to the UI-thread ActionRunnable.
     */
    public ActionRunnable3(LinksActivity activity, OneOsMediaClient state, BluetoothDevice payload, String extra) {
        this.kind = 1;
        this.activity = activity;
        this.state = state;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeActivity home = (HomeActivity) activity;
                // indexOfChild returns -1 when the view is not a child of dockRow, and that -1 is
                // written to both arrays as it is.
                int idx = home.dockRow.indexOfChild((LinearLayout) extra);
                ((int[]) state)[0] = idx;
                ((int[]) payload)[0] = idx;
                ((LinearLayout) extra).getParent().requestDisallowInterceptTouchEvent(true);
                ((LinearLayout) extra).setTranslationZ(home.dp(12));
                ((LinearLayout) extra).animate().scaleX(1.15f).scaleY(1.15f).alpha(0.85f).setDuration(120L).start();
                ((LinearLayout) extra).performHapticFeedback(0);
                break;
            }
            default: {
                boolean ok;
                LinksActivity links = (LinksActivity) activity;
                // A null address or a null binder skips the transaction entirely and reports
                // failure without touching any parcel.
                String addr = ((BluetoothDevice) payload).getAddress();
                OneOsMediaClient client = (OneOsMediaClient) state;
                IBinder oneOs = client.getMediaCenterBinder(5);
                if (oneOs == null || addr == null) {
                    ok = false;
                } else {
                    // Both parcels are recycled in the inner finally block, whether transact
                    // returns true, returns false or throws.
                    Parcel d = Parcel.obtain();
                    Parcel r = Parcel.obtain();
                    try {
                        try {
                            d.writeInterfaceToken("com.geely.lib.oneosapi.mediacenter.IMusicManager");
                            d.writeInt(2);
                            d.writeString(addr);
                            // A false return means the call was not handled, so readException is
                            // skipped and the result is failure. Otherwise readException rethrows
                            // any exception the remote side wrote, and the outer catch logs it and
                            // turns it into failure.
                            if (!oneOs.transact(24, d, r, 0)) {
                                ok = false;
                            } else {
                                r.readException();
                                ok = true;
                            }
                        } finally {
                            d.recycle();
                            r.recycle();
                        }
                    } catch (RemoteException | RuntimeException e) {
                        Log.w("OneOsMedia", "binder com.geely.lib.oneosapi.mediacenter.IMusicManager#24 failed: " + e);
                        ok = false;
                    }
                    // The client's index is set to 2 only after a successful call; it is the same
                    // value written into the request.
                    if (ok) {
                        client.setMediaCenterIndex(2);
                    }
                }
                // This runs on every kind-1 path, including the early null case, so the UI side
                // always receives a result.
                links.runOnUiThread(new ActionRunnable(links, ok, (String) extra));
                break;
            }
        }
    }
}
