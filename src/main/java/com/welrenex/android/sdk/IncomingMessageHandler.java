/*
 * Keeps OCService's list of client messengers. Message code 1 adds the sender's replyTo messenger,
 * code 2 removes it, and any other code goes to the base Handler.
 */
package com.welrenex.android.sdk;

import android.os.Handler;
import android.os.Message;

final class IncomingMessageHandler extends Handler {
    private OCService service;

    IncomingMessageHandler(OCService service) {
        this.service  = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                service.clients.add(msg.replyTo);
                break;
            case 2:
                service.clients.remove(msg.replyTo);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
