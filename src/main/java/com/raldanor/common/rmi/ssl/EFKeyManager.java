/*
 * Wraps another X509KeyManager so that choosing a client or server alias always returns the alias
 * fixed at construction, whatever the key type, issuers or socket. Certificate chains, private
 * keys and alias lists still come from the wrapped manager. That pins the SSL handshake to one
 * keystore entry while key material stays managed elsewhere.
 */
package com.raldanor.common.rmi.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * A key manager that always presents the key of the configured alias (EF_KEY_ALIAS).
 */
public final class EFKeyManager implements X509KeyManager {

	private final X509KeyManager keyManager;
	private final String alias;

	public EFKeyManager(final X509KeyManager keyManager, final String alias) {
		this.keyManager = keyManager;
		this.alias = alias;
	}

	@Override
	public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
		return alias;
	}

	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		return alias;
	}

	@Override
	public X509Certificate[] getCertificateChain(final String alias) {
		// The parameter shadows the field, so this looks up the alias the caller passes, not the
		// configured one.
		return keyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		return keyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(final String alias) {
		return keyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		return keyManager.getServerAliases(keyType, issuers);
	}
}
