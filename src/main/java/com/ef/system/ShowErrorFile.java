/*
 * Prints a stored error file to standard output, preceded by an XML stylesheet instruction that
 * points at error.layout.xsl under EF_ROOT, so the page renders with that layout.
 */
package com.ef.system;

import com.ef.AbstractScriptlet;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ShowErrorFile extends AbstractScriptlet
{
    public ShowErrorFile(final ScriptletEnvironment raldanor)
    {
        super(raldanor);
    }

    public final void run() throws Exception
    {
        final int errorNum;
        try {
            // A missing or non-numeric errorNumber makes parseInt throw, and the run ends with
            // only a message on standard error. For example, errorNumber 42 selects error.42.xml
            // below.
            errorNum = Integer.parseInt(getProperty("errorNumber"));
        } catch (NumberFormatException nfe) {
            System.err.println("Given parameter (" + getProperty("errorNumber") + ") is not a number");
            return;
        }

        final Path errorFile = Paths.get( Utils.getErrorsDir().getPath(), "error."+errorNum+".xml");
        // If the file is absent or unreadable, nothing is written to standard output.
        if(Files.exists(errorFile) && Files.isReadable(errorFile)) {
            final byte[] content = Files.readAllBytes(errorFile);
            System.out.println("<?xml-stylesheet href='"+getProperty("EF_ROOT")+"/lib/xsl/error.layout.xsl' type='text/xsl'?>");
            System.out.println(new String(content));
        } else {
            System.err.println("Can't read error file "+errorFile);
        }
    }
}
