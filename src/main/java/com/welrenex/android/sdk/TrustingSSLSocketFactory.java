package com.welrenex.android.sdk;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext, not from the truststore
 * passed to super.
 */
final class TrustingSSLSocketFactory extends SSLSocketFactory {
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustingSSLSocketFactory(final KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {

        super(truststore);
        // TrustAllManager hands the checks of the server's certificate chain to the default ones
        this.sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, null);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an existing socket (as for a proxy tunnel) and checks the host name with the
     * base factory's verifier. When autoClose is true, closing this socket also closes the
     * underlying one.
     */
    @Override
    public final Socket createSocket(final Socket socket, final String host,
                                     final int port, final boolean autoClose)
            throws IOException {

        final SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket,
                host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
