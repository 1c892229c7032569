/* Stand-in for the OpenVPN engine's connection levels. */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_NOTCONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTED
}
