package com.raldanor.common.utils;

import com.raldanor.server.TestPortal;
import com.raldanor.server.guice.GuiceLocator;
import com.raldanor.server.utils.ServerUtils;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.nio.file.Path;

/**
 * The least of the portal that rule tests need: the roots loaded through ServerUtils, and the service locator over
 * an injector of the given bindings. Unless EF_ROOT is set already (Utils keeps the first roots of the JVM), the
 * roots are those of {@link TestPortal}.
 */
public final class EfRootFixture {
    private EfRootFixture() {
    }

    /** @return EF_ROOT */
    public static Path load(Module... bindings) throws Exception {
        // A test that set its own roots before this call, as LicenseManagerTest does, keeps them.
        if (System.getProperty(Utils.EF_ROOT) == null) {
            TestPortal.roots();
        }
        // This runs after the roots are set, because ServerUtils is loaded from them.
        Utils.loadUtils(new ServerUtils(""));
        final GuiceLocator locator = new GuiceLocator();
        // Only the given bindings are used; with none, Guice can still make the concrete classes
        // it knows how to construct.
        locator.setInjector(Guice.createInjector(bindings));
        Utils.setServiceLocator(locator);
        return Path.of(Utils.getEfRoot());
    }
}
