package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The SIM's PLMN lists (+CPOL, +CPLS), the flex version (+MFLEX) and touches (+CTSA). */
public class SimTest extends HostTestBase {
    @BeforeClass
    public static void sim() {
        // 26201 (GSM) and 310260 (GSM) in use, two free entries; EF 6F61 with one entry
        System.setProperty("atcmd.sim.6F60", "62F21000801300620080FFFFFFFFFFFFFFFFFFFF");
        System.setProperty("atcmd.sim.6F61", "62F2100080");
        System.setProperty("atcmd.flex", "R1.2.3");
    }

    @Test
    public void cpolListsAndEditsThePreferredOperators() throws Exception {
        assertEquals("+CPOL: (1-4),(2)\nOK\n", answered("AT+CPOL=?"));
        assertEquals("+CPOL: 1,2, \"26201 \",1,0,0,0\n+CPOL: 2,2, \"310260\",1,0,0,0\nOK\n",
                answered("AT+CPOL?"));
        assertEquals("OK\n", answered("AT+CPOL=,2,\"23415\""));
        assertEquals("OK\n", answered("AT+CPOL=2"));
        assertEquals("OK\n", answered("AT+CPOL=4,2,\"310261\""));
        assertEquals("+CPOL: 1,2, \"26201 \",1,0,0,0\n+CPOL: 3,2, \"23415 \",0,0,0,0\n"
                + "+CPOL: 4,2, \"310261\",0,0,0,0\nOK\n", answered("AT+CPOL?"));
        assertEquals("ERROR\n", answered("AT+CPOL=,2,\"26201\""));
        assertEquals("OK\n", answered("AT+CPOL=4,2"));
        assertEquals("+CPOL: 1,2, \"26201 \",1,0,0,0\n+CPOL: 3,2, \"23415 \",0,0,0,0\nOK\n", answered("AT+CPOL?"));
        assertEquals("ERROR\n", answered("AT+CPOL=99"));
    }

    @Test
    public void cplsSelectsOnlyListsTheSimHas() throws Exception {
        assertEquals("+CPLS: 0,1\nOK\n", answered("AT+CPLS=?"));
        assertEquals("OK\n", answered("AT+CPLS=1"));
        assertEquals("+CPLS: 1\nOK\n", at("AT+CPLS?"));
        // a read while the SIM is still asked leaves the test command to end
        host.type("AT+CPLS=?\rAT+CPLS?\r");
        assertEquals("+CPLS: 1\nOK\n+CPLS: 0,1\nOK\n", awaitShown("", "\\+CPLS: 0,1\nOK\n"));
        at("AT+CMEE=1");
        assertEquals("+CME ERROR: 4\n", answered("AT+CPLS=2"));
    }

    @Test
    public void mflexGivesFlexOperatorAndCountry() {
        assertEquals("+MFLEX: \"R1.2.3\",\"Example Net\",\"262\"\nOK\n", at("AT+MFLEX"));
    }

    @Test
    public void ctsaTapsTheScreen() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View screen = new View(activity);
        activity.setContentView(screen);
        List<Integer> touches = new ArrayList<Integer>();
        screen.setOnTouchListener((view, event) -> touches.add(event.getActionMasked()));
        shown();
        assertEquals("OK\n", answered("AT+CTSA=2,160,300"));
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
        assertEquals("+CTSA: (0-3)\nOK\nERROR\n", at("AT+CTSA=?", "AT+CTSA=4,10,20"));
    }
}
