/*
 * Serves instances from a Guice injector that must be supplied through setInjector after
 * construction. locate returns null for a null key, before an injector is set, or when the
 * injector has no existing binding for the type.
 */
package com.raldanor.server.guice;

import com.raldanor.common.utils.ServiceLocator;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;

@Singleton
public class GuiceLocator implements ServiceLocator {

  /**
   * Volatile so that a later setInjector call is seen by threads calling locate.
   */
  private volatile Injector injector;

  public void setInjector(final Injector injector) {
    this.injector = injector;
  }

  @Override
  public void init() {
  }

  @Override
  public <T> T locate(final Class<T> key) {
    if (key == null) {
      return null;
    }

    if (this.injector == null) {
      return null;
    }

    final Binding<T> binding = this.injector.getExistingBinding(Key.get(key));
    return binding == null ? null : binding.getProvider().get();
  }
}
