/*
 * Client side of AbstractService. start both starts and binds the service, so it keeps running
 * beyond the binding; once connected, the connection registers incomingMessenger so that the
 * service's replies reach the caller's handler. unbind unregisters and unbinds, and stop then also
 * stops the service. Messages sent before the connection completes or after a disconnect are
 * dropped without an error.
 */
package com.bratelor.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Starts and binds an AbstractService; messages go to it with send, and what
 * it sends back reaches the given handler.
 */
public class ServiceManager {

    private final Context context;
    private final Class<? extends AbstractService> serviceClass;
    /**
     * It is the replyTo of the register and unregister messages, so the service tells this client
     * apart by it.
     */
    private final Messenger incomingMessenger;
    private Messenger service = null;
    private boolean isBound;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The connection arrives asynchronously after start; until then service is null and
            // send does nothing.
            service = new Messenger(binder);
            try {
                Message msg = Message.obtain(null, AbstractService.MSG_REGISTER_CLIENT);
                msg.replyTo = incomingMessenger;
                service.send(msg);
            } catch (RemoteException e) {
                // The service crashed before it could be used
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // isBound stays true here, so a later unbind still releases the binding.
            service = null;
        }
    };

    public ServiceManager(Context context, Class<? extends AbstractService> serviceClass, Handler incomingHandler) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.incomingMessenger = new Messenger(incomingHandler);
    }

    public void start() {
        context.startService(new Intent(context, serviceClass));
        // isBound records whether bindService succeeded; unbind does nothing when it is false.
        isBound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        unbind();
        // The service was both started and bound, so it only ends once it is unbound and stopped.
        context.stopService(new Intent(context, serviceClass));
    }

    /**
     * A second call does nothing, since the first one sets isBound to false.
     */
    public void unbind() {
        if (isBound) {
            if (service != null) {
                try {
                    Message msg = Message.obtain(null, AbstractService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = incomingMessenger;
                    service.send(msg);
                } catch (RemoteException e) {
                    // Nothing to do: the service is gone already
                }
            }
            context.unbindService(connection);
            isBound = false;
            service = null;
        }
    }

    public void send(Message msg) throws RemoteException {
        // When not connected, the message is simply lost with no exception.
        if (service != null) {
            service.send(msg);
        }
    }
}
