/*
 * Holds child conditions in insertion order. By default it is true only when it has at least one
 * child and every child is true.
 */
package com.raldanor.acl.condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionContainer implements Condition {

    private final List<Condition> conditions = new ArrayList<Condition>();

    @Override
    public boolean evaluate() {
        if (isEmpty()) {
            // An empty plain container is false, whereas And, Or and Not throw when empty.
            return false;
        }
        for (final Condition condition : conditions) {
            if (!condition.evaluate()) {
                return false;
            }
        }
        return true;
    }

    void add(final Condition condition) {
        if (condition != null) {
            // Nulls and children already present by equals are dropped, so each child is evaluated
            // at most once.
            if (!conditions.contains(condition)) {
                conditions.add(condition);
            }
        }
    }

    boolean isEmpty() {
        return conditions.isEmpty();
    }

    int size() {
        return conditions.size();
    }

    Iterator<Condition> conditions() {
        return conditions.iterator();
    }

}
