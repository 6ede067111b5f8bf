// Stand-in for the phone's touch screen input: Robolectric drops injected input events, so this
// shadow hands an injected touch to the top window on the main thread, as the screen would, and
// waits for it to be handled.
package com.motorola.atcmd.host;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowScreenInputManagerGlobal extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        if (!(event instanceof MotionEvent) || windows.isEmpty()) {
            return false;
        }
        CountDownLatch handled = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            windows.get(windows.size() - 1).dispatchTouchEvent((MotionEvent) event);
            handled.countDown();
        });
        try {
            return handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
