/*
 * Disjunction: evaluates nested conditions in insertion order and stops at the first true one; an
 * empty <or> throws an Error rather than giving false.
 */
package com.raldanor.acl.condition;

import java.util.Iterator;

class Or extends ConditionContainer {

    @Override
    public boolean evaluate() {
        if (isEmpty()) {
            throw new Error("You must nest a condition into <or>");
        }
        boolean evaluate = false;
        for (Iterator<Condition> iterator = conditions(); !evaluate && iterator.hasNext();) {
            evaluate = iterator.next().evaluate();
        }
        return evaluate;
    }

}
