/*
 * Once connected, calls execute on the service proxy, ignores any remote or runtime failure, and
 * then unbinds itself, so each binding serves only one call.
 */
package app.support;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import binder.ServiceProxy;
import client.ModuleCounter;

public final class UnbindServiceConnection extends CustomTabsServiceConnection {
    public final Context context;

    @Override
    public final void onConnected(ComponentName componentName, ModuleCounter moduleCounter) {
        try {
            ((ServiceProxy) moduleCounter.service).execute();
        } catch (RemoteException | RuntimeException e) {
        }
        // Unbinding still runs when execute fails, because the catch above swallows the error.
        this.context.unbindService(this);
    }

    public UnbindServiceConnection(Context context) {
        this.context = context;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
