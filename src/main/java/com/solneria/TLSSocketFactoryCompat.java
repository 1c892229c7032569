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

/**
 * SSLSocketFactory that delegates to a TLS context and passes every socket it creates through
 * enableTLSOnSocket. Cipher suites come from the delegate unchanged.
 */
class TLSSocketFactoryCompat extends SSLSocketFactory {
    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactoryCompat() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");
        // Null managers and random make the context use the platform defaults.
        instance.init(null, null, null);
        this.internalSSLSocketFactory = instance.getSocketFactory();
    }

    // Keeps only TLS protocols and makes sure TLSv1.1 and TLSv1.2 are enabled
    private Socket enableTLSOnSocket(Socket socket) {
        // Null or non-SSL sockets are returned untouched.
        if (socket != null && (socket instanceof SSLSocket)) {
            ArrayList arrayList = new ArrayList();
            SSLSocket sSLSocket = (SSLSocket) socket;
            for (String str : sSLSocket.getEnabledProtocols()) {
                // Drops any protocol without "TLS" in its name, such as SSLv3. Example: {SSLv3,
                // TLSv1} becomes {TLSv1, TLSv1.1, TLSv1.2}.
                if (str.toUpperCase().contains("TLS")) {
                    arrayList.add(str);
                }
            }
            if (!arrayList.contains("TLSv1.1")) {
                arrayList.add("TLSv1.1");
            }
            if (!arrayList.contains("TLSv1.2")) {
                arrayList.add("TLSv1.2");
            }
            // Throws IllegalArgumentException if the platform does not support a listed protocol.
            sSLSocket.setEnabledProtocols((String[]) arrayList.toArray(new String[arrayList.size()]));
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected, so the protocol list applies from its first handshake.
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
    public Socket createSocket(Socket socket, String str, int i, boolean z) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(socket, str, i, z));
    }

    /**
     * Certificate checks use the given trust managers. No key managers are supplied.
     */
    public TLSSocketFactoryCompat(TrustManager[] trustManagerArr) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");
        instance.init(null, trustManagerArr, new SecureRandom());
        this.internalSSLSocketFactory = instance.getSocketFactory();
    }

    @Override
    public Socket createSocket(String str, int i) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(str, i));
    }

    @Override
    public Socket createSocket(String str, int i, InetAddress inetAddress, int i2) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(str, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(inetAddress, i, inetAddress2, i2));
    }
}
