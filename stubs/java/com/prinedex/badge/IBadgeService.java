/*
 * A stand-in for another app's service interface: the badge service of a launcher, which
 * BadgeBroadcastReceiver binds and asks to broadcast its badge counts again. Only the members
 * the app calls are here. asInterface gives a proxy that sends the call to the bound service, as
 * an AIDL-made proxy does; with no such service installed, nothing binds and nothing is sent.
 */
package com.prinedex.badge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBadgeService extends IInterface {

	void requestBroadcastAllBadgeCount() throws RemoteException;

	/**
	 * Unlike an AIDL-made Stub, which extends Binder and answers calls in onTransact, this one
	 * only wraps a binder and cannot serve calls.
	 */
	abstract class Stub {
		private static final String DESCRIPTOR = "com.prinedex.badge.IBadgeService";

		public static IBadgeService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IBadgeService) return (IBadgeService) local;
			return new Proxy(obj);
		}

		private static class Proxy implements IBadgeService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void requestBroadcastAllBadgeCount() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
