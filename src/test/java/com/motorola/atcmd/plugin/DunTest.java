package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.atcmd.plugin.psd.PsdAtManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Dial-up networking: one host for the whole flow, as the plug-in keeps it in statics. */
public class DunTest extends HostTestBase {
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction().replace("com.motorola.intent.action.", ""));
        }
        return actions;
    }

    private void awaitBroadcasts(int count) throws InterruptedException {
        for (int i = 0; i < 100 && broadcasts().size() < count; i++) {
            Thread.sleep(50);
            shown();
        }
    }

    @Test
    public void dialUpConnectsAndEndsWithTheLink() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals("ERROR\n", at("ATD*99#"));
        // the clean-up that a hang-up does, with no link started
        PsdAtManager.cleanUp();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        assertEquals("CONNECT\n", at("ATD*99#"));
        awaitBroadcasts(1);
        assertEquals(List.of("ATCMD_DUN_UP"), broadcasts());
        assertEquals("", at("AT"));
        host.type("+++\r");
        assertEquals("NO CARRIER\n", awaitShown("", "NO CARRIER\n"));
        awaitBroadcasts(2);
        assertEquals(List.of("ATCMD_DUN_UP", "ATCMD_DUN_DOWN"), broadcasts());

        assertEquals("OK\nCONNECT\n", at("AT", "ATDT*99#"));
        awaitBroadcasts(3);
        host.hangUp();
        awaitBroadcasts(4);
        assertEquals(List.of("ATCMD_DUN_UP", "ATCMD_DUN_DOWN", "ATCMD_DUN_UP", "ATCMD_DUN_DOWN"), broadcasts());
        assertEquals("", shown());
    }
}
