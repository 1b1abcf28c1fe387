/*
 * Checks only local interface state, not whether any host can be reached. An error while listing
 * the interfaces counts as no network.
 */
package com.braratra.iwanfals;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network now: some interface is up and is not the loopback.
 */
final class NetworkChecker
{
	static boolean isAvailable()
	{
		try
		{
			for(NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if(net.isUp() && !net.isLoopback())
					return(true);
		}
		catch(SocketException e) { }
		return(false);
	} // end of isAvailable()
} // end of NetworkChecker
