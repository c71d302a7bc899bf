package com.welrenex.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Connects the SDK to the service. It keeps the service's Messenger in the SDK, registers the
 * SDK's reply messenger, and reports "Attached." or "Disconnected." through dispatchResult.
 */
final class WelrenexServiceConnection implements ServiceConnection {

    private WelrenexSDK sdk;

    WelrenexServiceConnection(WelrenexSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onServiceConnected(ComponentName className,
            IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service. We are communicating with the
        // service using a Messenger, so here we get a client-side
        // representation of that from the raw IBinder object.
        sdk.serviceMessenger = new Messenger(service);

        Bundle result = new Bundle();
        result.putString("status", "Attached.");
        sdk.dispatchResult(result);

        // Register this client with the service.
        try {
            // What code 1 makes IncomingMessageHandler add msg.replyTo to the service's clients,
            // so replyTo must be set before sending.
            Message message = Message.obtain(null,
                    1);
            message.replyTo = sdk.messenger;
            sdk.serviceMessenger.send(message);
        } catch (RemoteException e) {
            // The service has crashed before we could do anything with it;
            // a disconnect will follow, so there is nothing to do here.
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly lost.
        sdk.serviceMessenger = null;

        Bundle result = new Bundle();
        result.putString("status", "Disconnected.");
        sdk.dispatchResult(result);
    }
}
