/*
 * Base for services reached through a Messenger. onBind hands out the binder of an
 * IncomingHandler, which handles the two registration codes itself and passes every other message
 * to the subclass's onReceiveMessage. Subclasses hook onStartService and onStopService, which run
 * from onCreate and onDestroy.
 */
package com.bratelor.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Service that talks to its clients with messages: what a client sends reaches
 * onReceiveMessage, what the service sends reaches every bound client.
 */
public abstract class AbstractService extends Service {

    /**
     * ServiceManager sends these codes; a subclass must not use them for its own messages, because
     * they never reach onReceiveMessage.
     */
    static final int MSG_REGISTER_CLIENT = 9991;
    static final int MSG_UNREGISTER_CLIENT = 9992;

    private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
    private final Messenger messenger = new Messenger(new IncomingHandler());

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A client that registers twice is listed twice and gets each message twice;
                    // remove drops only the first copy.
                    clients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                default:
                    onReceiveMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onStartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onStopService();
    }

    protected void send(Message msg) {
        // Walking backwards means removing dead client i does not shift the clients still to be
        // visited.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                // Each client gets its own copy, so the caller's msg is never handed to the system
                // itself and can be sent to any number of clients.
                clients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                // The client is dead: forget it
                clients.remove(i);
            }
        }
    }

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract void onReceiveMessage(Message msg);
}
