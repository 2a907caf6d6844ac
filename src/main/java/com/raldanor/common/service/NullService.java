/*
 * Placeholder service that succeeds with fixed XML output: an ef:output element with uri NULL,
 * type text/xml and a single empty ef:null child.
 */
package com.raldanor.common.service;

public class NullService
        extends BaseService
{
    public NullService(final SpoolerRepository spoolerRepository)
    {
        super(spoolerRepository);

        action().setOutputType("text/xml");
        setError(false);
        // The buffer is built once here and holds the complete, well-formed output document.
        stdoutBuffer = new StringBuilder("<ef:output ");
        stdoutBuffer.append("xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"").append(" uri=\"");
        stdoutBuffer.append("NULL").append("\" type=\"").append("text/xml");
        stdoutBuffer.append("\"><ef:null/></ef:output>");
    }

    @Override
    public String toString()
    {
        return "NullService";
    }
}
