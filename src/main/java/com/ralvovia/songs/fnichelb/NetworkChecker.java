/*
 * Reports network availability by walking the host's network interfaces through java.net.
 */
package com.ralvovia.songs.fnichelb;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker
{
    // True while a network interface other than loopback is up
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // getNetworkInterfaces returns null when the host has no interfaces, hence the null
            // check.
            while( interfaces != null && interfaces.hasMoreElements() )
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                // An interface counts once it is up, even with no address or route, so true does
                // not mean a remote host is reachable.
                if( networkInterface.isUp() && !networkInterface.isLoopback() )
                {
                    return true;
                }
            }
        }
        catch( SocketException e )
        {
            // No interfaces to read counts as no network
        }

        return false;
    }
}
