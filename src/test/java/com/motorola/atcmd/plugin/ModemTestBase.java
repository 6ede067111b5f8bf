package com.motorola.atcmd.plugin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The host with a baseband modem, whose end the test plays. */
public abstract class ModemTestBase extends HostTestBase {
    protected static ModemEnd modem;

    @BeforeClass
    public static void makeModem() throws Exception {
        modem = new ModemEnd();
        System.setProperty("atcmd.modem", modem.port);
    }

    @AfterClass
    public static void dropModem() {
        modem.close();
    }
}
