/*
 * RMI client socket factory that opens sockets from the shared SSLSocketFactory, building that
 * factory on first use. All instances compare equal and share one hash code, since each delegates
 * to the same cached factory.
 */
package com.raldanor.common.rmi.ssl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.SocketFactory;

public final class SslRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = -8310631444933958385L;

	@Override
	public Socket createSocket(final String host, final int port) throws IOException {
		final SocketFactory sslSocketFactory = SSLSocketFactoryUtils.getSSLSocketFactory();
		return sslSocketFactory.createSocket(host, port);
	}

	@Override
	public boolean equals(final Object obj) {
		boolean equals = false;

		if (obj instanceof SslRMIClientSocketFactory) {
			equals = true;
		}

		return equals;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
