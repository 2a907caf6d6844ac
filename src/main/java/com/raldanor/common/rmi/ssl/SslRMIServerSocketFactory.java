/*
 * Creates ordinary server sockets whose accepted connections are each wrapped in an SSLSocket from
 * SSLSocketFactoryUtils. That socket plays the server side and can require client certificates.
 * equals and hashCode depend only on the needClientAuth flag, so two factories with the same
 * setting compare equal.
 */
package com.raldanor.common.rmi.ssl;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * RMI server sockets whose accepted connections are SSL, with the keys and trust of {@link SSLSocketFactoryUtils}.
 */
public final class SslRMIServerSocketFactory implements RMIServerSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean needClientAuth;

	public SslRMIServerSocketFactory(final boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	@Override
	public ServerSocket createServerSocket(final int port) throws IOException {
		// The SSL factory is fetched once per server socket and captured by the anonymous
		// subclass, not looked up again for each connection.
		final SSLSocketFactory sslSocketFactory = SSLSocketFactoryUtils.getSSLSocketFactory();
		return new ServerSocket(port) {
			@Override
			public Socket accept() throws IOException {
				final Socket socket = super.accept();
				// Layering over the accepted socket with autoClose set to true means closing the
				// SSL socket also closes the raw one. Setting client mode to false makes this end
				// run the server half of the handshake.
				final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket,
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				sslSocket.setUseClientMode(false);
				sslSocket.setNeedClientAuth(needClientAuth);
				return sslSocket;
			}
		};
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof SslRMIServerSocketFactory
				&& ((SslRMIServerSocketFactory) obj).needClientAuth == needClientAuth;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() + (needClientAuth ? 1 : 0);
	}
}
