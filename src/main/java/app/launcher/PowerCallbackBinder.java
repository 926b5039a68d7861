/*
 * Receives callback transactions for the power service. Codes 1 to 6 are checked against the
 * interface token and answered with no exception, but only code 1 acts: it sends the brightness
 * int to the UI thread as UiTask mode 2.
 */
package app.launcher;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.renverix.atlaslauncher.HomeActivity;

public final class PowerCallbackBinder extends Binder {
	public final HomeActivity activity;
	public PowerCallbackBinder(HomeActivity activity){
		attachInterface(null,"com.autolink.adapterbinder.IPowerCallback");
		this.activity=activity;
	}
	@Override public final boolean onTransact(int code,Parcel data,Parcel reply,int flags)throws RemoteException{
		if(code<1||code>6)return super.onTransact(code,data,reply,flags);
		data.enforceInterface("com.autolink.adapterbinder.IPowerCallback");
		if(code==1){int brightness=data.readInt();
			activity.runOnUiThread(new UiTask(this,brightness,2));}
		reply.writeNoException();
		return true;
	}
}
