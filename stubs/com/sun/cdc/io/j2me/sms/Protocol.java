/*
 * Stand-in: the class MicroEmulator's Connector looks up for the "sms" scheme. It hands out the
 * stand-in standin.SmsConnection, since the emulator has no phone radio (see README). Must be on
 * the JVM class path.
 */
package com.sun.cdc.io.j2me.sms;

import javax.microedition.io.Connection;

import com.sun.cdc.io.ConnectionBaseInterface;

import standin.SmsConnection;

public class Protocol implements ConnectionBaseInterface {

    public Connection openPrim(String name, int mode, boolean timeouts) {
        return new SmsConnection("sms:" + name);
    }
}
