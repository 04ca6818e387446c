/*
 * Walks the network interfaces Java reports and skips those that are down; isAvailable stops at
 * the first one up, while isOnline also needs that interface to carry an address usable beyond the
 * local link. A SocketException from the lookup makes both answer false.
 */
package com.mivorio.dev230101.app214420;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces, without a Context, whether a network can be used.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when some network interface is up, the loopback one included.
     */
    static boolean isAvailable() {
        return hasInterfaceUp(false);
    }

    /**
     * True when some interface that is up has an address that is neither loopback nor link-local,
     * so it can reach other networks.
     */
    static boolean isOnline() {
        return hasInterfaceUp(true);
    }

    private static boolean hasInterfaceUp(boolean routable) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // null when the device has no interface at all
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                if (!routable) {
                    return true;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getAddress();
                    // Link-local addresses such as 169.254.x.x or fe80:: reach only the local
                    // link, so they do not count.
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SocketException e) {
            return false;
        }
    }
}
