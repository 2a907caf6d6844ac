/*
 * Sets up the application when the servlet context starts and tears it down when it stops. Startup
 * runs in order: the dependency container, the RaldaNor components, licensed components found
 * through ServiceLoader, then the JMX server. A failure in either of the first two steps is logged
 * and rethrown as RuntimeException, which stops the remaining steps. Shutdown destroys the
 * components, cancels the preferences sync timer, closes the file timestamp cache and releases
 * logging.
 */
package com.raldanor.server;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.license.PluginLicensedComponentClassLoader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;
import com.raldanor.server.jmx.JMXServer;

import java.lang.reflect.Field;
import java.util.ServiceLoader;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@SuppressWarnings("checkstyle:JavadocPackage")
public class RaldaNorServletContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {
		try {
			Utils.initContainer();
			getLog().debug("Guice has been initialized.");
		} catch (final Exception e) {
			final String msg = "Unable to initialize Guice: " + e.getMessage();
			getLog().error(msg, e);
			throw new RuntimeException(msg, e);
		}

		try {
			Utils.locate(RaldaNor.class).initComponents();
			getLog().info("EF Portal components have been initialized.");
		} catch (final Exception e) {
			final String msg = "Unable to initialize RaldaNor: " + e.getMessage();
			getLog().error(msg, e);
			throw new RuntimeException(msg, e);
		}

		registerPluggableLicensedComponents();

		JMXServer.init();
	}


	/**
	 * Each LicensedComponent provider that ServiceLoader finds through the plugin class loader is
	 * registered with the LicenseManager.
	 */
	private void registerPluggableLicensedComponents() {
		getLog().info("Registering custom licensed components from classpath...");

		final LicenseManager licenseManager = Utils.locate(LicenseManager.class);
		for (final LicensedComponent licensedComponent : getAvailableLicensedComponents()) {
			final String pluginId = licensedComponent.getId();
			getLog().info("Registering custom licensed component ("
					+ pluginId
					+ ") using class ("
					+ licensedComponent.getClass().getName()
					+ ")");
			licenseManager.register(licensedComponent);
		}
	}

	private ServiceLoader<LicensedComponent> getAvailableLicensedComponents() {
		return ServiceLoader.load(
				LicensedComponent.class
				, new PluginLicensedComponentClassLoader()
		);
	}

	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {
		Utils.locate(RaldaNor.class).destroy();
		getLog().info("EF Portal components have been destroyed.");

		clearFileSystemPreferencesTimer();

		FileTimestampCache.getInstance().close();

		// Logging is released last because the earlier shutdown steps can still log.
		LogFactory.release();
	}

	/**
	 * Reflectively cancels the static syncTimer of the JDK's FileSystemPreferences, and any
	 * failure, such as the class or field being absent, is logged as a warning while shutdown
	 * continues.
	 */
	private void clearFileSystemPreferencesTimer() {
		try {
			final Class<?> clazz = this.getClass().getClassLoader().loadClass("java.util.prefs.FileSystemPreferences");
			final Field f = clazz.getDeclaredField("syncTimer");
			f.setAccessible(true);
			final Timer timer = (Timer) f.get(null);
			timer.cancel();
		} catch (final Exception e) {
			getLog().warn("Error cleaning up FileSystemPreferences timer on context destroy: " + e.getMessage(), e);
		}
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

}
