// Stand-in for the phone's init, which starts and stops services when ctl.start and ctl.stop are
// set: here only pppd (Pppd), the one service the plug-in starts.
package com.motorola.atcmd.host;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowInitSystemProperties extends ShadowSystemProperties {
    @Implementation
    protected static void native_set(String key, String value) {
        ShadowSystemProperties.native_set(key, value);
        if ("pppd".equals(value) && "ctl.start".equals(key)) {
            Pppd.start();
        } else if ("pppd".equals(value) && "ctl.stop".equals(key)) {
            Pppd.stop();
        }
    }
}
