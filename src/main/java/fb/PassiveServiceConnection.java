package fb;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.PassiveWorker;

import speedtest.handlers.ServiceMessageHandler;

/**
 * PassiveWorker's connection to PassiveMeasurementsService: once bound it keeps the service's
 * Messenger and a reply Messenger, and registers the worker as a client (message 1) with its
 * identifiers and last location.
 */
public final class PassiveServiceConnection implements ServiceConnection {
    public final PassiveWorker worker;
    public final String uniqueId;
    public final String locationStr;
    public final String customerTag;
    public final String customerId;

    public PassiveServiceConnection(PassiveWorker worker, String uniqueId, String locationStr, String customerTag, String customerId) {
        this.worker = worker;
        this.uniqueId = uniqueId;
        this.locationStr = locationStr;
        this.customerTag = customerTag;
        this.customerId = customerId;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        worker.serviceMessenger = new Messenger(service);
        worker.replyMessenger = new Messenger(new ServiceMessageHandler(worker, 4));
        worker.isServiceBound = true;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("customerTag", customerTag);
            bundle.putString("customerID", customerId);
            bundle.putString("uniqueID", uniqueId);
            bundle.putString("locationStr", locationStr);
            Message msg = Message.obtain(null, 1, bundle);
            msg.replyTo = worker.replyMessenger;
            worker.serviceMessenger.send(msg);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        worker.serviceMessenger = null;
        worker.isServiceBound = false;
    }
}
