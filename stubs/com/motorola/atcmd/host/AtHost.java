// Stand-in for the AT command host: it binds the plug-in service, creates every handler in its
// map with the ModemBase, gives the ModemBase the phone's services (stand-ins) and tells the
// handlers, gives the phone's call log (CallLogProvider) and SMS store (SmsProvider), describes the mobile network (settings atcmd.link.connected, true or false, and
// atcmd.link.apn, and the link's properties net.<iface>.gw, .dns1, .dns2), sets the preference pref_enable_qos_atcmd from atcmd.qos,
// tells the phone's service state (settings atcmd.operator and atcmd.imsi), takes what the terminal types, and cleans up when the terminal hangs up.
package com.motorola.atcmd.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.ServiceState;

import com.motorola.android.telephony.AtCmdService;
import com.motorola.android.telephony.SimCardService;
import com.motorola.android.telephony.SmsExtService;
import com.motorola.android.telephony.VoiceCallService;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.MotoAtCmdPlugin;
import com.motorola.atcmd.plugin.psd.PsdStateTracker;
import com.motorola.atcmd.pluginMgr.IAtPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AtHost {
    public final ModemBase modem;
    public final List<AtCommandHandler> handlers = new ArrayList<AtCommandHandler>();

    private AtHost(ModemBase modem) {
        this.modem = modem;
    }

    /** Binds the plug-in and starts every handler it names; the terminal's output goes to terminal. */
    public static AtHost start(PrintStream terminal) throws RemoteException {
        AtHost host = new AtHost(new ModemBase(RuntimeEnvironment.getApplication(),
                new AtDevice(System.getProperty("atcmd.port", "/dev/ttyGS0")), terminal));
        IBinder binder = Robolectric.buildService(MotoAtCmdPlugin.class).create().get().onBind(new Intent());
        Map<?, ?> map = new TreeMap<Object, Object>(IAtPlugin.Stub.asInterface(binder).getCommandHandlerMap());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                host.handlers.add((AtCommandHandler) Class.forName((String) entry.getValue())
                        .getConstructor(ModemBase.class).newInstance(host.modem));
            } catch (ReflectiveOperationException | LinkageError e) {
                System.err.println("cannot create the handler of " + entry.getKey() + ", "
                        + entry.getValue() + ": " + e);
            }
        }
        ModemBase mb = host.modem;
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        String link = "net." + System.getProperty("atcmd.link.iface", "rmnet0") + ".";
        SystemProperties.set(link + "gw", System.getProperty("atcmd.link.gateway", "192.0.2.1"));
        String[] dns = System.getProperty("atcmd.link.dns", "192.0.2.53,192.0.2.54").split(",");
        SystemProperties.set(link + "dns1", dns[0]);
        SystemProperties.set(link + "dns2", dns.length > 1 ? dns[1] : "0.0.0.0");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, Boolean.parseBoolean(System.getProperty(
                        "atcmd.link.connected", "true")) ? State.CONNECTED : State.DISCONNECTED);
        mobile.setExtraInfo(System.getProperty("atcmd.link.apn", "internet"));
        PreferenceManager.getDefaultSharedPreferences(mb.appcontext).edit()
                .putBoolean("pref_enable_qos_atcmd", Boolean.getBoolean("atcmd.qos")).commit();
        shadowOf((ConnectivityManager) mb.appcontext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        mb.callStates = new CallStates();
        mb.telephonyAtCmdService = new AtCmdService();
        mb.simCardService = new SimCardService(mb.telephonyAtCmdService);
        mb.smsExtService = new SmsExtService();
        mb.telephonyVoiceCall = new VoiceCallService(mb.callStates, mb.telephonyAtCmdService, mb.contentReslv);
        ShadowTelephonyManager phone = shadowOf(mb.telephonyManager);
        phone.setSubscriberId(System.getProperty("atcmd.imsi", "262019876543210"));
        ServiceState service = new ServiceState();
        service.setOperatorName(System.getProperty("atcmd.operator", "Example Net"), "ExNet", "26201");
        phone.setServiceState(service);
        for (AtCommandHandler handler : host.handlers) {
            if (handler instanceof AtCommandHandlerExtApi) {
                ((AtCommandHandlerExtApi) handler).handlerDepsChanged();
            }
        }
        return host;
    }

    /** What the terminal types. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            modem.input(c);
        }
    }

    /** The terminal has hung up. */
    public void hangUp() {
        PsdStateTracker.handleSighup();
        for (AtCommandHandler handler : handlers) {
            try {
                handler.cleanUp();
            } catch (RuntimeException e) {
                System.err.println("clean-up of " + handler.getClass().getName() + " failed: " + e);
            }
        }
    }
}
