/*
 * Adapts a predicate over SpoolerDetails so it can test Spooler objects, building a new
 * SpoolerDetails from each spooler on every call to test.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.Spooler;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.repository.SpoolerDetailsFactory;

import java.util.function.Predicate;

public class PredicateWrapper implements Predicate<Spooler> {

    private final Predicate<SpoolerDetails> predicate;

    public PredicateWrapper(final Predicate<SpoolerDetails> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(final Spooler spooler) {
        return predicate.test(SpoolerDetailsFactory.newSpoolerDetails(spooler));
    }
}
