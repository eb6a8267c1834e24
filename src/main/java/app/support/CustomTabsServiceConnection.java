/*
 * Turns Android's raw service-bound callback into an onConnected callback for subclasses. The
 * binder is resolved to a ServiceBinderInterface: the same-process object if queryLocalInterface
 * returns one, otherwise a ServiceProxy that wraps the remote binder. That service, the
 * connection, the component name and the context are bundled into a ModuleCounter and passed to
 * onConnected. applicationContext has to be assigned before binding completes, otherwise the
 * callback throws IllegalStateException.
 */
package app.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import binder.ServiceBinderInterface;
import binder.ServiceFlags;
import binder.ServiceProxy;
import client.ModuleCounter;

public abstract class CustomTabsServiceConnection implements ServiceConnection {
    public Context applicationContext;

    public abstract void onConnected(ComponentName componentName, ModuleCounter moduleCounter);

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Context context = this.applicationContext;
        if (context != null) {
            int i = ServiceFlags.flags;
            ServiceBinderInterface serviceBinderInterface;
            // A null binder still reaches onConnected, with a ModuleCounter whose service is null.
            if (iBinder == null) {
                serviceBinderInterface = null;
            } else {
                IInterface queryLocalInterface = iBinder.queryLocalInterface(ServiceBinderInterface.DESCRIPTOR);
                // The instanceof check stops an object of another type registered under the same
                // descriptor from being cast directly.
                if (queryLocalInterface == null || !(queryLocalInterface instanceof ServiceBinderInterface)) {
                    // Remote binder: wrap it in a proxy
                    ServiceProxy serviceProxy = new ServiceProxy();
                    serviceProxy.remote = iBinder;
                    serviceBinderInterface = serviceProxy;
                } else {
                    serviceBinderInterface = (ServiceBinderInterface) queryLocalInterface;
                }
            }
            ModuleCounter moduleCounter = new ModuleCounter();
            moduleCounter.connection = this;
            moduleCounter.service = serviceBinderInterface;
            moduleCounter.name = componentName;
            moduleCounter.context = context;
            onConnected(componentName, moduleCounter);
            return;
        }
        throw new IllegalStateException("Custom Tabs Service connected before an applicationcontext has been provided.");
    }
}
