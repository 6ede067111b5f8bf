// Stand-in for the phone's mobile data link: Robolectric answers ConnectivityManager's
// getLinkProperties(int) with null, so this shadow gives the mobile network the link that the
// settings describe: atcmd.link.iface, atcmd.link.address (with its prefix), atcmd.link.gateway
// and atcmd.link.dns (comma-separated); with atcmd.link.connected false, it has no link.
package com.motorola.atcmd.host;

import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@Implements(ConnectivityManager.class)
public class ShadowLinkConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected LinkProperties getLinkProperties(int networkType) {
        if (networkType != ConnectivityManager.TYPE_MOBILE
                || !Boolean.parseBoolean(System.getProperty("atcmd.link.connected", "true"))) {
            return null;
        }
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(System.getProperty("atcmd.link.iface", "rmnet0"));
        link.addLinkAddress(new LinkAddress(System.getProperty("atcmd.link.address", "192.0.2.10/24")));
        InetAddress gateway = InetAddresses.parseNumericAddress(System.getProperty("atcmd.link.gateway", "192.0.2.1"));
        link.addRoute(new RouteInfo(null, gateway, link.getInterfaceName(), RouteInfo.RTN_UNICAST));
        List<InetAddress> dns = new ArrayList<InetAddress>();
        for (String server : System.getProperty("atcmd.link.dns", "192.0.2.53,192.0.2.54").split(",")) {
            dns.add(InetAddresses.parseNumericAddress(server));
        }
        link.setDnsServers(dns);
        return link;
    }
}
