/*
 * SSLSocketFactory that wraps the factory of a TLS SSLContext. Every createSocket overload
 * delegates to it, then passes the socket through enableTLSOnSocket. That method keeps only
 * protocol names containing "TLS" and adds TLSv1.1 and TLSv1.2 if they are missing. Cipher suite
 * queries pass through unchanged. One constructor uses the platform defaults, and the other uses
 * the trust managers it is given.
 */
package com.solneria;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class TLSSocketFactoryCompat extends SSLSocketFactory {
    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactoryCompat() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The nulls select the default key managers, trust managers and random source.
        sslContext.init(null, null, null);
        this.internalSSLSocketFactory = sslContext.getSocketFactory();
    }

    // Keeps only TLS protocols and makes sure TLSv1.1 and TLSv1.2 are enabled
    private Socket enableTLSOnSocket(Socket socket) {
        // Non-SSL sockets, and null, are returned as they are.
        if (socket != null && (socket instanceof SSLSocket)) {
            ArrayList<String> protocols = new ArrayList<String>();
            SSLSocket sslSocket = (SSLSocket) socket;
            for (String protocol : sslSocket.getEnabledProtocols()) {
                // For example, enabled ["SSLv3","TLSv1"] becomes ["TLSv1"], then
                // ["TLSv1","TLSv1.1","TLSv1.2"] after the two additions.
                if (protocol.toUpperCase().contains("TLS")) {
                    protocols.add(protocol);
                }
            }
            if (!protocols.contains("TLSv1.1")) {
                protocols.add("TLSv1.1");
            }
            if (!protocols.contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
            }
            // setEnabledProtocols throws IllegalArgumentException if the socket does not support a
            // listed name.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, but protocols are already set before it connects.
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
    }

    public TLSSocketFactoryCompat(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The given trust managers decide which server certificates are accepted. Null key
        // managers mean no client certificate is offered.
        sslContext.init(null, trustManagers, new SecureRandom());
        this.internalSSLSocketFactory = sslContext.getSocketFactory();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }
}
