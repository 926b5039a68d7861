/*
 * Stand-in for the head unit's media center service (com.geely.service.oneosapi/.OneOSApiService),
 * a host program this machine does not have. It answers the raw-parcel transactions the launcher
 * writes to its service manager, media center, radio manager and music manager, keeps its own
 * source, band, frequency, station lists and Bluetooth source, applies the commands it is sent and
 * calls the registered radio callbacks when the radio changes. receive() stands for the air: the
 * stations the antenna can pick up.
 */
package headunit;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaCenterService extends Binder {
    public static final String SERVICE_MANAGER = "com.geely.lib.oneosapi.IServiceManager";
    public static final String MEDIA = "com.geely.lib.oneosapi.mediacenter.IMediaCenter";
    public static final String RADIO = "com.geely.lib.oneosapi.mediacenter.IRadioManager";
    public static final String MUSIC = "com.geely.lib.oneosapi.mediacenter.IMusicManager";
    public static final String RADIO_CALLBACK = "com.geely.lib.oneosapi.mediacenter.IRadioCallback";

    /** A station on the air: band, frequency and its name. */
    public static final class Station {
        public final int band;
        public final int frequency;
        public final String name;

        public Station(int band, int frequency, String name) {
            this.band = band;
            this.frequency = frequency;
            this.name = name;
        }
    }

    private final List<Station> air = new ArrayList<>();
    public final List<Station> found = new ArrayList<>();
    public final Map<String, Station> favourites = new LinkedHashMap<>();
    private final List<IBinder> radioCallbacks = new ArrayList<>();
    public int source = -1;
    public int band;
    public int frequency;
    public boolean radioPlaying;
    public String musicDevice;

    private final Binder mediaCenter = new Part(MEDIA);
    private final Binder radio = new Part(RADIO);
    private final Binder music = new Part(MUSIC);

    public synchronized void receive(int band, int frequency, String name) {
        air.add(new Station(band, frequency, name));
    }

    private synchronized Station current() {
        for (Station station : air) {
            if (station.band == band && station.frequency == frequency) return station;
        }
        return new Station(band, frequency, null);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(SERVICE_MANAGER);
        int which = data.readInt();
        reply.writeNoException();
        reply.writeStrongBinder(which == 3 ? mediaCenter : null);
        return true;
    }

    private final class Part extends Binder {
        private final String descriptor;

        Part(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(descriptor);
            boolean handled;
            synchronized (MediaCenterService.this) {
                handled = descriptor.equals(MEDIA) ? media(code, data, reply)
                        : descriptor.equals(RADIO) ? radio(code, data, reply) : music(code, data, reply);
            }
            if (handled && descriptor.equals(RADIO) && code != 1 && code != 12 && code != 21 && code != 30) {
                notifyRadio();
            }
            return handled || super.onTransact(code, data, reply, flags);
        }
    }

    private boolean media(int code, Parcel data, Parcel reply) {
        int arg = data.readInt();
        reply.writeNoException();
        switch (code) {
            case 3:
                source = arg;
                return true;
            case 5:
                reply.writeStrongBinder(music);
                return true;
            case 6:
                reply.writeStrongBinder(radio);
                return true;
            default:
                return false;
        }
    }

    private boolean radio(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1:
                radioCallbacks.add(data.readStrongBinder());
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 3:
                band = data.readInt();
                break;
            case 4:
                frequency = data.readInt();
                radioPlaying = true;
                break;
            case 6:
            case 18:
                // A scan finds what the air carries.
                found.clear();
                found.addAll(air);
                reply.writeNoException();
                reply.writeInt(found.size());
                return true;
            case 12:
                reply.writeNoException();
                reply.writeInt(band);
                return true;
            case 14:
            case 16:
            case 17: {
                List<Station> list = code == 17 ? found : code == 14 ? new ArrayList<>(favourites.values())
                        : frequency > 0 ? List.of(current()) : List.of();
                reply.writeNoException();
                reply.writeInt(list.size());
                for (Station station : list) writeRecord(reply, station);
                return true;
            }
            case 19:
                radioPlaying = false;
                break;
            case 20: {
                Station station = readRecord(data);
                boolean on = data.readInt() != 0;
                String key = station.band + ":" + station.frequency;
                if (on) favourites.put(key, station);
                else favourites.remove(key);
                break;
            }
            case 21:
                reply.writeNoException();
                reply.writeInt(radioPlaying ? 1 : 0);
                return true;
            case 30:
                reply.writeNoException();
                if (frequency > 0) writeRecord(reply, current());
                else reply.writeInt(0);
                return true;
            case 31:
                band = data.readInt();
                frequency = data.readInt();
                radioPlaying = true;
                source = 3;
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }

    private boolean music(int code, Parcel data, Parcel reply) {
        int which = data.readInt();
        switch (code) {
            case 4:
                reply.writeNoException();
                return true;
            case 17:
                reply.writeNoException();
                if (musicDevice == null) {
                    reply.writeInt(0);
                    return true;
                }
                reply.writeInt(1);
                reply.writeString(null);
                reply.writeString(musicDevice);
                reply.writeString(null);
                reply.writeLong(0L);
                reply.writeString(null);
                reply.writeParcelable(null, 0);
                reply.writeString(null);
                return true;
            case 24:
                musicDevice = data.readString();
                source = which;
                reply.writeNoException();
                return true;
            default:
                return false;
        }
    }

    private static void writeRecord(Parcel reply, Station station) {
        reply.writeInt(1);
        reply.writeInt(station.frequency);
        reply.writeInt(station.band);
        reply.writeString(null);
        reply.writeString(station.name);
        reply.writeString(null);
        reply.writeInt(0);
        reply.writeInt(0);
        reply.writeString(null);
        reply.writeInt(0);
    }

    private static Station readRecord(Parcel data) {
        int frequency = data.readInt();
        int band = data.readInt();
        data.readString();
        String name = data.readString();
        data.readString();
        data.readInt();
        data.readInt();
        data.readString();
        return new Station(band, frequency, name);
    }

    private void notifyRadio() {
        List<IBinder> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(radioCallbacks);
        }
        for (IBinder callback : callbacks) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(RADIO_CALLBACK);
                data.writeInt(frequency);
                callback.transact(1, data, null, FLAG_ONEWAY);
            } catch (RemoteException ignored) {
                // A callback whose process died is left alone.
            } finally {
                data.recycle();
            }
        }
    }
}
