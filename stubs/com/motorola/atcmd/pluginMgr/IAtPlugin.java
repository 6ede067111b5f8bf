// Stand-in for the AT command host's plug-in interface: the binder a plug-in service hands out.
package com.motorola.atcmd.pluginMgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Map;

public interface IAtPlugin extends IInterface {
    /** Command names, with their leading "+", to the class names of their handlers. */
    Map getCommandHandlerMap();

    abstract class Stub extends Binder implements IAtPlugin {
        public static IAtPlugin asInterface(IBinder binder) {
            return (IAtPlugin) binder;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
