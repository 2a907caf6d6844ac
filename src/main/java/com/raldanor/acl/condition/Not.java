/*
 * Negates its one nested condition; having no child or more than one child throws an Error when
 * evaluated.
 */
package com.raldanor.acl.condition;

class Not extends ConditionContainer {

    @Override
    public boolean evaluate() {
        if (isEmpty()) {
            throw new Error("You must nest a condition into <not>");
        }
        if (size() > 1) {
            throw new Error("You must not nest more than one condition into <not>");
        }
        return !conditions().next().evaluate();
    }

}
