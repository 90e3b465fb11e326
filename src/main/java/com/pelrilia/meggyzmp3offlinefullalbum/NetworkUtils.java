/*
 * Walks the device's network interfaces and reports whether any non-loopback one is up; it says
 * nothing about reaching a server.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which ends the loop with
            // false, as a SocketException also does.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
