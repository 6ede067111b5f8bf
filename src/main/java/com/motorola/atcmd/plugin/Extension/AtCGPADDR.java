/*
 * Serves AT+CGPADDR, which lists the addresses of PDP contexts by context id. The set command
 * takes one or more ids and, for each, sends a "+CGPADDR:" line for every network whose link
 * properties give that id. The test command lists the ids of all networks that have link
 * properties. Both commands get the networks from the connectivity service and derive ids with
 * getCid, which AtCGCONTRDP also uses.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.Collection;

public class AtCGPADDR extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    private static final String mName = "+CGPADDR";
  private ConnectivityManager mService = null;

    public AtCGPADDR(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CGPADDR", this);
        mArgRegularExpr = null;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;
        // At least one id is required; an empty argument list gives result 4.
        if (args.length == 0) {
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
            for (int i = 0; i < args.length; i ++ ) {
            AtCommandLogUtil.logd(TAG, "Input parameter is "+args[i]);
            }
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
                 // Ids are handled in the order given, with a full pass over the networks for
                 // each, so a repeated id sends its lines twice.
                 for (int i = 0; i < (args.length); i ++ ) {
                  
                    for(int j =0; j < info.length;j++)
                    {
                        LinkProperties lp =null;
                         if(info[j]!=null)
                         {
                           lp = mService.getLinkProperties(info[j].getType());
                         }
                       
                        if(lp !=null)
                        {
                        AtCommandLogUtil.logd(TAG, "Get cid="+getCid(lp)+", info="+info[j]);
                           // getCid returns an int, so the Integer unboxes and the ids compare by
                           // value. There is no break after a match, so every network with this id
                           // sends its own line.
                           if((Integer) args[i] == getCid(lp))
                            {
                               StringBuilder resp = new StringBuilder("+CGPADDR: ");
                               // The id comes first, then each link address after a comma, so an
                               // id with two addresses gives the id followed by both addresses,
                               // comma separated.
                               resp.append(getCid(lp));
                                //add for LinkAddress
				   Collection<LinkAddress> address = lp.getLinkAddresses();
                                for(LinkAddress linkAddress: address)
                                {
                                  resp.append(",").append(linkAddress.getAddress().getHostAddress());
                                  AtCommandLogUtil.logd(TAG, "getAdress "+linkAddress);
                                 }
                            
                               result = new AtCommandResult(resp.toString());
                               modembase.sendAtCommandResult(result);
                            }
                            else
                            {
                             AtCommandLogUtil.logd(TAG, "arg is "+args[i]+"info is "+getCid(lp));
                            }
                        }
                    }
              }
        }
        // Returned even when no id matched, so then only the final status goes out.
        result = new AtCommandResult(0);
        return result;
    }


    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = null;        
        mService = (ConnectivityManager) modembase.appcontext.getSystemService(
                          Context.CONNECTIVITY_SERVICE);
        if (mService == null) {
            AtCommandLogUtil.logd(TAG, "mService is NULL !");
            result = new AtCommandResult(4);
        } else {
          NetworkInfo[] info;  
           // Stays true until the first id is written, so commas go only between ids.
           boolean first = true;

           try {
               AtCommandLogUtil.logd(TAG, "Get network info...");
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
          StringBuilder resp = new StringBuilder("+CGPADDR: ");
                 for(int j =0; j < info.length;j++)
                    {
                        LinkProperties lp =null;
                         if(info[j]!=null)
                         {
                           lp = mService.getLinkProperties(info[j].getType());
                         }

                        if(lp !=null)
                        {
                           if(!first)
                            {
                              resp.append(",");
                            }
                            first = false;
                           // Ids are written in network order and repeats are kept: networks on
                           // rmnet0 and rmnet1 give "+CGPADDR: 1,2", and with no networks the
                           // reply is just "+CGPADDR: ".
                           resp.append(getCid(lp));
                        }
                   }
          result = new AtCommandResult(resp.toString());
         }
        return result;
    }

    /**
     * The cid of a link is its PDP context: the trailing number of its interface name plus one,
     * so rmnet0 is cid 1.
     */
    static int getCid(LinkProperties lp) {
        String name = lp.getInterfaceName();
        int start = name.length();
        // Walks back over the trailing digits: for "rmnet12" start ends at 5, the digits "12"
        // parse to 12 and the cid is 13.
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        // A name with no trailing digits, such as "lo", leaves start at the name's length and
        // gives 0.
        return start == name.length() ? 0 : Integer.parseInt(name.substring(start)) + 1;
    }
}
