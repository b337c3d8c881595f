package com.garsavex.gpcpkit.example;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers ResultReceiver.send as Android does: posted to the receiver's handler when it has one.
 * Robolectric's own shadow calls onReceiveResult at once, on the sending thread. Registered in
 * robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver extends ShadowResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    @Override
    protected void send(final int resultCode, final Bundle resultData) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        };
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }
}
