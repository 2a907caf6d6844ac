/*
 * Supplies SpoolerInfo with the ef:rename-spooler tag and the "name" attribute, and inherits all
 * processing from it.
 */
package com.raldanor.server.processor.commands;

public class RenameSpooler extends SpoolerInfo {
    private static final String EF_RENAME_SPOOLER = "ef:rename-spooler";
    private static final String NAME_ATTRIBUTE = "name";

    @Override
    protected String getNameAttribute() {
        return NAME_ATTRIBUTE;
    }

    @Override
    protected String getHandledTagName() {
        return EF_RENAME_SPOOLER;
    }

}
