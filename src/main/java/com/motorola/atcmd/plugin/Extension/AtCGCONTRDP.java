/*
 * Serves the AT+CGCONTRDP set command, which reports the addresses of one PDP context id. It asks
 * the connectivity service for every network, gets each network's link properties and works out
 * its context id with AtCGPADDR.getCid. For the first network whose id equals the argument, it
 * sends one "+CGCONTRDP:" line through the modem and then returns the final result. The test
 * command returns a fixed id range.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.net.InetAddress;
import java.util.Collection;

public class AtCGCONTRDP extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    private static final String mName = "+CGCONTRDP";
  private ConnectivityManager mService = null;

    public AtCGCONTRDP(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CGCONTRDP", this);
        mArgRegularExpr = null;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;
        // Exactly one argument, the context id, is accepted; no arguments or several give result
        // 4.
        if (1 != args.length) {
            result = new AtCommandResult(4);
            return result;
        }

        mService = (ConnectivityManager) modembase.appcontext.getSystemService(
                          Context.CONNECTIVITY_SERVICE);
        if (mService == null) {
            AtCommandLogUtil.logd(TAG, "mService is NULL !");
            result = new AtCommandResult(4);
            return result;
        } else {
           NetworkInfo[] info;           
           try {
               AtCommandLogUtil.logd(TAG, "Get network info...");
               // A null array or any exception from this call ends the command with result 4.
               info = mService.getAllNetworkInfo();
               if(info==null)
               {
                AtCommandLogUtil.logd(TAG, "Get network info FAIL!");
                return new AtCommandResult(4);
               }
               else
               { 
                 AtCommandLogUtil.logd(TAG, "Get network info success: "+info.length);
               }
           } catch (Exception e) {
              return new AtCommandResult(4);
           }

                 for(int j =0; j < info.length;j++)
                 {
                   LinkProperties lp =null;
                   if(info[j]!=null)
                    {
                      lp = mService.getLinkProperties(info[j].getType());
                    }
                  
                   if(lp !=null)
                   {
                   AtCommandLogUtil.logd(TAG, "Get cid="+AtCGPADDR.getCid(lp)+", info="+info[j]);
                    // getCid returns an int, so the Integer argument unboxes and the two ids
                    // compare by value: argument 1 matches interface rmnet0.
                    if((Integer) args[0]!= AtCGPADDR.getCid(lp))
                     {
                        AtCommandLogUtil.logd(TAG, "info is "+AtCGPADDR.getCid(lp));
                         continue;
                     }
                     StringBuilder resp = new StringBuilder("+CGCONTRDP: ");
                     // The line holds the id, an empty field, the network's extra info, then each
                     // link address, route gateway and DNS server, each after a comma.
                     resp.append(AtCGPADDR.getCid(lp)).append(",,");
                     resp.append(info[j].getExtraInfo());
                     //add for LinkAddress
			Collection<LinkAddress> address = lp.getLinkAddresses();
                     for(LinkAddress linkAddress: address)
                     {
                       resp.append(",").append(linkAddress.getAddress().getHostAddress());
                     }
                     //add for route info
                     Collection<RouteInfo> routes = lp.getRoutes();
                     for(RouteInfo route : routes)
                     {
                     resp.append(",").append(route.getGateway().getHostAddress());
                     }
                     //add for dns
                     Collection<InetAddress> dns = lp.getDnsServers();
                     for(InetAddress dnsAddress : dns)
                     {
                     resp.append(",").append(dnsAddress.getHostAddress());
                     }
                      
                     result = new AtCommandResult(resp.toString());
                     // The reply line goes out here as its own result; the value returned at the
                     // end is only the final status.
                     modembase.sendAtCommandResult(result);
                     // Stops at the first match, so at most one line is sent even if several
                     // networks share the id.
                     break;
                   }
                  }
         }
        // Result 0 is returned whether or not a network matched, so an unknown id gets only the
        // final status.
        result = new AtCommandResult(0);
        return result;
    }


    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandLogUtil.logd(TAG, "Supported CIDs ");
        return new AtCommandResult("+CGCONTRDP: (1-3)");
    }

}
