package com.pelmenix.simplify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Google Play services app's part for the start, at the edge of the served play-services
 * library: the services count as installed and current, and the location service the library
 * binds to answers its settings check with "satisfied".
 */
public class PlayServicesShadows {

    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class Availability {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Lets the library's bind to the location service reach the broker below. */
    static void install(Application app) {
        Intent bind = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "GoogleLocationManagerService"), new IGmsServiceBroker.Stub() {
                    @Override
                    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                        callbacks.onPostInitComplete(0, new LocationService(), null);
                    }
                });
    }

    /** The location service: checkLocationSettings (transaction 63) answers through its callback. */
    static class LocationService extends Binder {
        private static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";

        LocationService() {
            attachInterface(null, DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 63) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (data.readInt() != 0) LocationSettingsRequest.CREATOR.createFromParcel(data);
            IBinder callback = data.readStrongBinder();
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken("com.google.android.gms.location.internal.ISettingsCallbacks");
            answer.writeInt(1);
            new LocationSettingsResult(Status.RESULT_SUCCESS).writeToParcel(answer, 0);
            callback.transact(1, answer, null, IBinder.FLAG_ONEWAY);
            answer.recycle();
            reply.writeNoException();
            return true;
        }
    }
}
