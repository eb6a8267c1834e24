/*
 * Turns one untyped target object into several unrelated helpers, and each method casts target to
 * the type it needs. The object given to the constructor therefore decides which methods work; any
 * other method throws ClassCastException, or NullPointerException when target is null. onFailure
 * ignores target and only logs, getChannel expects a ParcelFileDescriptor, appendAll expects an
 * ArrayList, and getActiveNetworkType expects a ConnectivityManager. GeofenceHelper uses instances
 * as the failure listener for its geofence registrations.
 */
package app.jobs;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.OnFailureListener;
import com.bradania.android.sdk.Public.EDebug;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class DelegateCallbacks implements OnFailureListener {

    /**
     * Shared by every method except onFailure; its runtime type must match the cast in whichever
     * method is called.
     */
    public Object target;

    public DelegateCallbacks(Object target) {
        this.target = target;
    }

    public DelegateCallbacks() {
        // Sets up the ArrayList that appendAll adds into.
        target = new ArrayList(2);
    }

    /**
     * Leaves target null, so only onFailure can be used on such an instance.
     */
    public DelegateCallbacks(int unused) {}

    @Override
    public final void onFailure(Exception error) {
        // This only logs the failure. GeofenceHelper attaches this as the failure listener for the
        // main area and big area geofences.
        EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
        EDebug.l(error);
    }

    public final FileChannel getChannel() throws IOException {
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) target;
        // A stat size of -1 means the descriptor is not a regular file. It is closed before
        // throwing so it does not leak, and the caller gets IllegalArgumentException.
        if (descriptor.getStatSize() == -1L) {
            descriptor.close();
            throw new IllegalArgumentException("Not a file: " + descriptor);
        }
        // From here the descriptor belongs to the stream, which closes it when the stream is
        // closed.
        return new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
    }

    public final void appendAll(Object source) {
        if (source == null) {
            return;
        }

        if (source instanceof Object[]) {
            Object[] array = (Object[]) source;
            // An empty array adds nothing. Otherwise capacity grows once before the bulk add.
            if (array.length > 0) {
                ArrayList list = (ArrayList) target;
                list.ensureCapacity(list.size() + array.length);
                Collections.addAll(list, array);
            }
            return;
        }

        if (source instanceof Collection) {
            ArrayList list = (ArrayList) target;
            list.addAll((Collection) source);
            return;
        }

        // Reached only for an Iterable that is not a Collection, because the Collection check runs
        // first.
        if (source instanceof Iterable) {
            ArrayList list = (ArrayList) target;
            for (Object item : (Iterable<?>) source) {
                list.add(item);
            }
            return;
        }

        // Consumes the iterator, so it is exhausted afterwards.
        if (source instanceof Iterator) {
            ArrayList list = (ArrayList) target;
            for (Iterator<?> it = (Iterator<?>) source; it.hasNext(); ) {
                list.add(it.next());
            }
            return;
        }

        // Any other type, such as a Map or a single object, is rejected.
        throw new UnsupportedOperationException("Don't know how to spread " + source.getClass());
    }

    public final String getActiveNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) target;
        Network activeNetwork = cm.getActiveNetwork();
        // With no active network the capabilities come back null, and the method returns "none".
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);

        if (caps == null) return "none";
        // A network with several transports gets the first match in this order, so one with both
        // wifi and VPN transports reports "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return "bluetooth";

        // Reached only when capabilities exist but none of the listed transports match; it falls
        // back to the legacy NetworkInfo type.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    return "mobile";
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return "wifi";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                case ConnectivityManager.TYPE_VPN:
                    return "vpn";
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return "bluetooth";
            }
        }
        // Also returned for a null or unconnected NetworkInfo, and for any legacy type not listed
        // above.
        return "none";
    }
}
