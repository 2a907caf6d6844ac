package com.raldanor.server.guice;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Builds the Guice container when the webapp starts; declared first in <code>web.xml</code>.
 */
public class RaldaNorBootstrapListener implements ServletContextListener {

  @Override
  public void contextInitialized(final ServletContextEvent sce) {
    // Called once, when the servlet context starts and before its filters and servlets are
    // initialised.
    new RaldaNorBootstrap().bootstrap(sce.getServletContext());
  }
}
