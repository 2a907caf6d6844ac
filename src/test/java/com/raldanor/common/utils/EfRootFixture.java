package com.raldanor.common.utils;

import com.raldanor.server.guice.GuiceLocator;
import com.raldanor.server.utils.ServerUtils;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The least of the portal that rule tests need: the roots loaded through ServerUtils, and the service locator over
 * an injector of the given bindings. Unless EF_ROOT is set already (Utils keeps the first roots of the JVM), the
 * roots are those the portal tests use: the EF_ROOT shipped in the checkout, read only, and the writable roots
 * under the build directory.
 */
public final class EfRootFixture {
    private EfRootFixture() {
    }

    /** @return EF_ROOT */
    public static Path load(Module... bindings) throws Exception {
        if (System.getProperty(Utils.EF_ROOT) == null) {
            final Path build = Path.of(EfRootFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            System.setProperty(Utils.EF_ROOT, Path.of("efroot").toAbsolutePath().toString());
            System.setProperty(Utils.EF_THEME, "default");
            for (String[] root : new String[][] { { Utils.EF_CONF_ROOT, "efconf" }, { Utils.EF_DATA_ROOT, "efdata" },
                    { Utils.EF_TEMP_ROOT, "eftemp" }, { Utils.EF_LOGDIR, "logs" } }) {
                System.setProperty(root[0], Files.createDirectories(build.resolve(root[1])).toString());
            }
        }
        Utils.loadUtils(new ServerUtils(""));
        final GuiceLocator locator = new GuiceLocator();
        locator.setInjector(Guice.createInjector(bindings));
        Utils.setServiceLocator(locator);
        return Path.of(Utils.getEfRoot());
    }
}
