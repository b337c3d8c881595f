package com.garsavex.gpcpkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Forwards each result to one replaceable listener, on the thread of the Handler given to the
 * constructor; with no listener set, results are dropped.
 */
public class DownloadResultReceiver extends ResultReceiver {

    private Receiver receiver;
    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
