/*
 * Builds one process-wide SSLSocketFactory from a keystore and a truststore named by EF_*
 * properties, then caches it. getSSLSocketFactory is synchronized and lazy: it creates the log,
 * loads the trust managers and then the key managers, initializes an SSLContext and stores the
 * resulting factory for later calls. A missing password or store type falls back to the constants
 * below, while a missing store file raises KeyStoreException. When EF_KEY_ALIAS is set, each key
 * manager is wrapped in EFKeyManager with that alias, and security errors reach callers as
 * IOException.
 */
package com.raldanor.common.rmi.ssl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

final public class SSLSocketFactoryUtils {

	/**
	 * Defaults used when the matching EF_* type or password property is void.
	 */
	private static final String EF_KEY_STORE_TYPE_DEFAULT = "JKS";
	private static final String EF_KEY_STORE_PASSWORD_DEFAULT = "changeit";
	private static final String EF_TRUST_STORE_TYPE_DEFAULT = "JKS";
	private static final String EF_TRUST_STORE_PASSWORD_DEFAULT = "changeit";

	private static SSLSocketFactory socketFactory = null;
	/**
	 * Assigned only in getSSLSocketFactory; getStore, getKeyManagers and getTrustManagers
	 * dereference it, so they must run after that assignment.
	 */
	private static Log itsLog;

	/**
	 * Private constructor for avoiding instantiation.
	 */
	private SSLSocketFactoryUtils() {
	}

	/**
	 * Opens the file, loads a KeyStore of the given type with the password and closes the stream
	 * in finally, even when loading fails.
	 */
	private static KeyStore getStore(final String ks_file, final String ks_pwd, final String ks_type) throws IOException, GeneralSecurityException {

		if (itsLog.isInfoEnabled()) itsLog.info("Reading key- or truststore '" + ks_file + "' (type: " + ks_type + ").");

		final FileInputStream fis = new FileInputStream(ks_file);
		try {
			final KeyStore ks = KeyStore.getInstance(ks_type);
			ks.load(fis, ks_pwd.toCharArray());
			return ks;
		} finally {
			fis.close();
		}

	}

	private static KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {

		String alg = Utils.getProperty("EF_KEY_STORE_ALGORITHM");
		if (Utils.isVoid(alg)) alg = KeyManagerFactory.getDefaultAlgorithm();

		if (itsLog.isInfoEnabled()) itsLog.info("Using keystore algorith: " + alg);

		final KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

		// The path goes through Utils.expand before the void check.
		String ks_file = Utils.expand(Utils.getProperty("EF_KEY_STORE"));
		if (Utils.isVoid(ks_file)) {
			itsLog.fatalError("No keystore file specified. A value for the EF_KEY_STORE parameter must be specified.");
			throw new KeyStoreException("No keystore file specified, please set the EF_KEY_STORE parameter.");
		}

		String ks_pwd = Utils.getProperty("EF_KEY_STORE_PASSWORD");
		if (Utils.isVoid(ks_pwd)) ks_pwd = EF_KEY_STORE_PASSWORD_DEFAULT;

		String ks_type = Utils.getProperty("EF_KEY_STORE_TYPE");
		if (Utils.isVoid(ks_type)) ks_type = EF_KEY_STORE_TYPE_DEFAULT;

		final KeyStore ks = SSLSocketFactoryUtils.getStore(ks_file, ks_pwd, ks_type);

		String keyAlias = Utils.getProperty("EF_KEY_ALIAS");
		if (Utils.isVoid(keyAlias)) {
			keyAlias = null;
		} else {
			if (itsLog.isInfoEnabled()) itsLog.info("Using key alias: " + keyAlias);
		}

		// The alias must name a key entry; this is checked before init, so a wrong alias fails
		// here with IOException.
		if (keyAlias != null && ks.isKeyEntry(keyAlias) == false) {
			itsLog.fatalError("Alias name " + keyAlias + " does not identify a key entry, a valid value for the EF_KEY_ALIAS parameter must be specified.");
			throw new IOException("Alias name " + keyAlias + " does not identify a key entry, please modify the EF_KEY_ALIAS parameter.");
		}

		kmFact.init(ks, ks_pwd.toCharArray());

		KeyManager[] kms = kmFact.getKeyManagers();

		if (keyAlias != null) {

			// JKS keystores report aliases in lower case, so the alias is lowered to match for
			// that type.
			if (EF_KEY_STORE_TYPE_DEFAULT.equals(ks_type)) keyAlias = keyAlias.toLowerCase();

			for (int i = 0; i < kms.length; i++) {
				// Each factory key manager is cast to X509KeyManager and replaced by an
				// EFKeyManager bound to the alias.
				kms[i] = new EFKeyManager((X509KeyManager) kms[i], keyAlias);
			}
		}

		return kms;
	}

	private static TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {

		String alg = Utils.getProperty("EF_TRUST_STORE_ALGORITHM");
		if (Utils.isVoid(alg)) alg = KeyManagerFactory.getDefaultAlgorithm();

		if (itsLog.isInfoEnabled()) itsLog.info("Using truststore algorith: " + alg);

		final TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);

		String ks_file = Utils.expand(Utils.getProperty("EF_TRUST_STORE"));
		if (Utils.isVoid(ks_file)) {
			itsLog.fatalError("No truststore file specified. A value for the EF_TRUST_STORE parameter must be specified.");
			throw new KeyStoreException("No truststore file specified, please set the EF_TRUST_STORE parameter.");
		}

		String ks_pwd = Utils.getProperty("EF_TRUST_STORE_PASSWORD");
		if (Utils.isVoid(ks_pwd)) ks_pwd = EF_TRUST_STORE_PASSWORD_DEFAULT;

		String ks_type = Utils.getProperty("EF_TRUST_STORE_TYPE");
		if (Utils.isVoid(ks_type)) ks_type = EF_TRUST_STORE_TYPE_DEFAULT;

		final KeyStore ts = SSLSocketFactoryUtils.getStore(ks_file, ks_pwd, ks_type);

		// The truststore needs no password at init; only loading it does.
		tmFact.init(ts);

		return tmFact.getTrustManagers();
	}

	/**
	 * The first successful call builds the factory, and later calls return it. A failure leaves
	 * socketFactory null, so the next call tries again.
	 */
	public static synchronized SSLSocketFactory getSSLSocketFactory() throws IOException {
		if (socketFactory != null) {
			if (itsLog.isDebugEnabled()) itsLog.debug("Returning the pre-built SSLSocketFactory");
			return socketFactory;
		}

		itsLog = LogFactory.getLog(SSLSocketFactoryUtils.class);

		try {
			if (itsLog.isDebugEnabled()) itsLog.debug("Creating the SSL context");
			final SSLContext context = SSLContext.getInstance("SSL");

			TrustManager[] tms = getTrustManagers();

			KeyManager[] kms = getKeyManagers();

			// The key managers go first and the trust managers second, with a fresh SecureRandom.
			context.init(kms, tms, new SecureRandom());

			socketFactory = context.getSocketFactory();

			if (itsLog.isDebugEnabled()) itsLog.debug("SSLSocketFactory built successfully");

			return socketFactory;

		} catch (final GeneralSecurityException e) {
			itsLog.fatalError("GeneralSecurityException trying to initializing the SSLSocketFactory.", e);
			// initCause keeps the original security exception reachable from the IOException.
			final IOException ioe = new IOException("Error while initializing RMI/SSL: " + e.getLocalizedMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

}
