/*
 * Stand-in for the Shizuku server, the host program that runs calls with shell rights. It is handed
 * to Shizuku.onBinderReceived like the real server's binder. It answers attach and permission
 * requests (a request is answered as the user allowing it), starts a requested user service by
 * creating the named class in this process and passing its binder to the connection, ends a removed
 * one by telling its connection that it died (as its process ending would), and forwards
 * transactRemote calls to the named system-service binder. Members the app never calls refuse.
 */
package headunit;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

public final class ShizukuServer extends IShizukuService.Stub {
    public boolean granted;
    public final Map<String, IBinder> userServices = new HashMap<>();
    private final Map<String, IShizukuServiceConnection> userServiceConnections = new HashMap<>();
    private IShizukuApplication application;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The incoming parcel is forwarded whatever granted holds, whereas the Shizuku server
        // refuses transactRemote from a caller it has not given permission.
        if (code != 1) return super.onTransact(code, data, reply, flags);
        // transactRemote: the target binder, its code and flags, then the call's own parcel.
        data.enforceInterface("moe.shizuku.server.IShizukuService");
        IBinder target = data.readStrongBinder();
        int targetCode = data.readInt();
        int targetFlags = data.readInt();
        Parcel forwarded = Parcel.obtain();
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail());
            return target.transact(targetCode, forwarded, reply, targetFlags);
        } finally {
            forwarded.recycle();
        }
    }

    @Override
    public int getVersion() {
        return 13;
    }

    @Override
    public int getUid() {
        // This gives this process's own uid, whereas the Shizuku server reports the uid it runs
        // as, root or shell.
        return Process.myUid();
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", Process.myUid());
        // Version 13 and patch 5 are fixed here, whereas the Shizuku server reports its own build.
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putInt("shizuku:attach-reply-patch-version", 5);
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        app.bindApplication(reply);
    }

    @Override
    public boolean checkSelfPermission() {
        // One flag answers for every caller, whereas the Shizuku server checks permission for each
        // calling app.
        return granted;
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, result);
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component", ComponentName.class);
        String tag = args.getString("shizuku:user-service-arg-tag", component.getClassName());
        IBinder service = userServices.get(tag);
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RemoteException(e.toString());
            }
            userServices.put(tag, service);
        }
        userServiceConnections.put(tag, connection);
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        // In-process, the service is only let go (its destroy call would end this process); its
        // connection learns that it died, as it does when the real server ends the service's process.
        String tag = args.getString("shizuku:user-service-arg-tag");
        userServices.remove(tag);
        IShizukuServiceConnection connected = userServiceConnections.remove(tag);
        if (connected != null) connected.died();
        return 0;
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
