/*
 * Chooses how the server is licensed and registers the matching license components into a
 * PicoContainer. registerLicensingComponents reads the RaldaNorContext from the container and
 * tests the constants in declaration order. It takes the first one whose isValid returns true,
 * logs it, and lets that constant register its implementations. Each constant binds LicenseManager
 * to its own implementation, plus the tables and checkers that implementation needs. Because
 * LEGACY accepts every context, the search always ends at LEGACY at the latest.
 */
package com.raldanor.server.pico;

import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.EC2LicenseManager;
import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseTable;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.license.RlmLicenseChecker;
import com.raldanor.common.license.RlmLicenseManager;
import com.raldanor.common.license.RlmLicenseTable;
import com.raldanor.common.license.RlmTokenAllocationTable;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;

import org.picocontainer.MutablePicoContainer;

/**
 * Declaration order is the priority order: EC2 is tried before RLM, and RLM before LEGACY, so
 * reordering changes which method wins when several are valid.
 */
public enum LicensingMethod {
    EC2 {
        @Override
        public boolean isValid(RaldaNorContext ctx) {
            // EC2 wins whenever the context reports EC2, even if RLM is also in use, because it is
            // declared first.
            return ctx.isRunningOnEc2();
        }

        @Override
        public void registerComponents(MutablePicoContainer container) {
            // Only the token allocation table and the manager are registered here; the container
            // resolves EC2LicenseManager's dependencies from these and any other registrations.
            container.registerComponentImplementation(TokenAllocationTable.class, TokenAllocationTable.class);
            container.registerComponentImplementation(LicenseManager.class, EC2LicenseManager.class);
        }
    },
    RLM {
        @Override
        public boolean isValid(RaldaNorContext ctx) {
            return LicenseUtil.isUsingRlm();
        }

        @Override
        public void registerComponents(MutablePicoContainer container) {
            // RLM swaps in RLM-specific license, token and checker types but shares
            // LicensedComponentTable and LicenseValidator with LEGACY.
            container.registerComponentImplementation(RlmLicenseTable.class, RlmLicenseTable.class);
            container.registerComponentImplementation(LicensedComponentTable.class, LicensedComponentTable.class);
            container.registerComponentImplementation(LicenseValidator.class, LicenseValidator.class);
            container.registerComponentImplementation(RlmTokenAllocationTable.class, RlmTokenAllocationTable.class);
            container.registerComponentImplementation(RlmLicenseChecker.class, RlmLicenseChecker.class);
            container.registerComponentImplementation(LicenseManager.class, RlmLicenseManager.class);
        }
    },
    LEGACY {
        @Override
        public boolean isValid(RaldaNorContext ctx) {
            // Accepting any context makes LEGACY the match whenever neither EC2 nor RLM applies.
            return true;
        }

        @Override
        public void registerComponents(MutablePicoContainer container) {
            container.registerComponentImplementation(LicenseTable.class, LicenseTable.class);
            container.registerComponentImplementation(LicensedComponentTable.class, LicensedComponentTable.class);
            container.registerComponentImplementation(LicenseValidator.class, LicenseValidator.class);
            container.registerComponentImplementation(TokenAllocationTable.class, TokenAllocationTable.class);
            container.registerComponentImplementation(LicenseChecker.class, LicenseChecker.class);
            container.registerComponentImplementation(LicenseManager.class, DefaultLicenseManager.class);
        }

        @Override
        public String toString() {
            // Only LEGACY overrides toString, so the startup log shows this text for LEGACY and
            // the plain constant name for EC2 or RLM.
            return "File based licensing using license.ef file";
        }
    };

    /**
     * Registers licensing components in container
     * @param container - container to register licensing components
     */
    public static void registerLicensingComponents(MutablePicoContainer container) {
        // The context must already be registered before this call, since EC2.isValid calls a
        // method on it.
        RaldaNorContext ctx = (RaldaNorContext) container.getComponentInstance(RaldaNorContext.class);
        LicensingMethod method = Arrays.stream(LicensingMethod.values())
                .filter(m -> m.isValid(ctx)).findFirst()
                .orElse(LicensingMethod.LEGACY);
        // Logged before registration, so the chosen method appears in the log even if registration
        // then fails.
        getLog().info("RaldaNor uses licensing method: " + method);
        method.registerComponents(container);
    }

    /**
     * Returns true if this licensing method is valid for current system.
     * @param ctx - current context
     * @return true if this licensing method is valid for current system and false otherwise.
     */
    public abstract boolean isValid(RaldaNorContext ctx);

    /**
     * Registers licensing component which should be used with this licensing method into given container.
     * @param container - container to register components
     */
    public abstract void registerComponents(MutablePicoContainer container);

    private static Log getLog() {
        return LogFactory.getLog(LicensingMethod.class);
    }
}
