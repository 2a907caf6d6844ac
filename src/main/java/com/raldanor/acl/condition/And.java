/*
 * Conjunction: evaluates nested conditions in insertion order and stops at the first false one; an
 * empty <and> throws an Error rather than giving true.
 */
package com.raldanor.acl.condition;

import java.util.Iterator;

class And extends ConditionContainer {

    @Override
    public boolean evaluate() {
        if (isEmpty()) {
            throw new Error("You must nest a condition into <and>");
        }
        boolean evaluate = true;
        for (Iterator<Condition> iterator = conditions(); evaluate && iterator.hasNext();) {
            evaluate = iterator.next().evaluate();
        }
        return evaluate;
    }

}
