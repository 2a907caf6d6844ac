/*
 * Wraps a Reader and caps how many characters may pass through it. The cap comes from the
 * constructor or from the ef.output.limit property. The 300 MiB default is used when the property
 * is unset or the given cap is zero or negative. Bulk reads are shortened so the count never
 * passes the cap. Once the cap is reached, the next bulk read with room returns a truncation
 * notice instead of data, and later ones throw LimitExceededException.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * When bytes exceeds limit it throws an exception.
 */
public class LimitedReader extends FilterReader
{

    public static final int DEFAULT_BYTE_LIMIT= 300*1024*1024; // 300MB

    private static final String
        MSG = " --- OUTPUT TRUNCATED by RaldaNor...\n";

    private static final char[] MSG_BUF = MSG.toCharArray();

    private final long byteLimit;
    private long total;
    /**
     * Set once the truncation notice has been returned, so the notice appears at most once.
     */
    private boolean truncated;

    public LimitedReader(final Reader reader)
    {
        this(reader, getByteLimit());
    }

    public LimitedReader(final Reader reader, final long byteLimit)
    {
        super(reader);
        if (byteLimit <= 0) {
            this.byteLimit = DEFAULT_BYTE_LIMIT;
        } else {
            this.byteLimit = byteLimit;
        }
    }

    private static long getByteLimit() {
        String limit;
        limit = Utils.getProperty("ef.output.limit");

        // in case is not set to the default
        if (Utils.isVoid(limit)) {
            limit = Long.toString(DEFAULT_BYTE_LIMIT);
        }

        // Long.parseLong throws NumberFormatException when the property holds non-numeric text.
        return Long.parseLong(limit);
    }

    /**
     * TODO: the performance of this method could be improved passing
     * through the original method that carry an array of characters.
     */
    @Override
    public int read() throws IOException, LimitExceededException
    {
        // The test is strict and comes before counting, so with a cap of 10 the first 11 calls
        // pass and the 12th throws; the counter also rises at end of stream.
        if (total > byteLimit) {
            throw new LimitExceededException(
                "Limit exceeded reading char",
                byteLimit);
        }
        total++;

        return super.read();
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len)
        throws IOException, LimitExceededException
    {
        final long left = byteLimit - total;
        if (left <= 0) {
            // A len shorter than the notice, or any read after the notice, throws instead; the
            // notice itself is not added to total.
            if (len >= MSG_BUF.length && ! truncated) {
                System.arraycopy(MSG_BUF, 0, cbuf, off, MSG_BUF.length);
                truncated = true;
                return MSG_BUF.length;
            } else {
                throw new LimitExceededException(
                    "Limit exceeded reading buffer",
                    byteLimit);
            }
        }

        int result;
        try{
            // With a cap of 100 and 95 already read, at most 5 chars are requested even if len is
            // 8192; the int cast loses nothing since the minimum never exceeds len.
            result = super.read(cbuf, off, (int)Math.min(left, len));
        }catch(NullPointerException npe){
            // treated as end of stream
            return -1;
        }

        // Skipping -1 keeps end of stream from lowering the count.
        if (result > 0) {
            total += result;
        }

        return result;
    }
}
