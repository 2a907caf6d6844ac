/*
 * Picks how licensing is wired: each constant pairs an applicability test on the RaldaNorContext
 * with a Guice module that binds LicenseManager and its supporting tables as singletons.
 * licensingModule tests the constants in declaration order and returns the module of the first one
 * that applies, so the order EC2, RLM, LEGACY decides precedence. LEGACY accepts every context and
 * acts as the catch-all.
 */
package com.raldanor.server.guice;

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
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import java.util.Arrays;

public enum LicensingMethod {

  /**
   * Binds only a token allocation table and the EC2 manager, with none of the license table,
   * validator or checker classes the other methods bind.
   */
  EC2 {
    @Override
    public boolean isValid(final RaldaNorContext context) {
      return context.isRunningOnEc2();
    }

    @Override
    public com.google.inject.Module module() {
      return new AbstractModule() {
        @Override
        protected void configure() {
          this.bind(TokenAllocationTable.class).in(Singleton.class);
          this.bind(LicenseManager.class).to(EC2LicenseManager.class).in(Singleton.class);
        }
      };
    }
  },

  /**
   * Reached only when the EC2 test fails, so a host that is on EC2 and also uses RLM gets EC2.
   */
  RLM {
    @Override
    public boolean isValid(final RaldaNorContext context) {
      return LicenseUtil.isUsingRlm();
    }

    @Override
    public com.google.inject.Module module() {
      return new AbstractModule() {
        @Override
        protected void configure() {
          this.bind(RlmLicenseTable.class).in(Singleton.class);
          this.bind(LicensedComponentTable.class).in(Singleton.class);
          this.bind(LicenseValidator.class).in(Singleton.class);
          this.bind(RlmTokenAllocationTable.class).in(Singleton.class);
          this.bind(RlmLicenseChecker.class).in(Singleton.class);
          this.bind(LicenseManager.class).to(RlmLicenseManager.class).in(Singleton.class);
        }
      };
    }
  },

  LEGACY {
    @Override
    public boolean isValid(final RaldaNorContext context) {
      // Always true, which makes LEGACY the fallback; it must stay the last constant, or the
      // constants after it could never be selected.
      return true;
    }

    @Override
    public com.google.inject.Module module() {
      return new AbstractModule() {
        @Override
        protected void configure() {
          this.bind(LicenseTable.class).in(Singleton.class);
          this.bind(LicensedComponentTable.class).in(Singleton.class);
          this.bind(LicenseValidator.class).in(Singleton.class);
          this.bind(TokenAllocationTable.class).in(Singleton.class);
          this.bind(LicenseChecker.class).in(Singleton.class);
          this.bind(LicenseManager.class).to(DefaultLicenseManager.class).in(Singleton.class);
        }
      };
    }

    // Shows up in the startup log line; EC2 and RLM log their plain constant names.
    @Override
    public String toString() {
      return "File based licensing using license.ef file";
    }
  };

  public abstract boolean isValid(RaldaNorContext ctx);

  public abstract com.google.inject.Module module();

  /**
   * Example: on EC2 with RLM configured, the stream stops at EC2. orElse(LEGACY) applies only if
   * no constant passes, which cannot happen while LEGACY returns true.
   */
  public static com.google.inject.Module licensingModule(RaldaNorContext context) {
    LicensingMethod licensingMethod = Arrays.stream(LicensingMethod.values())
      .filter(m -> m.isValid(context))
      .findFirst()
      .orElse(LicensingMethod.LEGACY);
    getLog().info("EF Portal uses licensing method: " + licensingMethod);
    return licensingMethod.module();
  }

  private static Log getLog() {
    return LogFactory.getLog(LicensingMethod.class);
  }
}
