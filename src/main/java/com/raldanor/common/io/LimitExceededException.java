package com.raldanor.common.io;

import java.io.IOException;

/**
 * An IOException, so Reader methods can throw it without changing their signatures.
 */
public class LimitExceededException extends IOException
{
    static final long KILO=1024, MEGA=KILO*1024, GIGA=MEGA*1024, TERA=GIGA*1024;
    private final long itsByteLimit;

    public LimitExceededException(String msg, long byteLimit)
    {
        super(msg);
        itsByteLimit = byteLimit;
    }

    public String byteLimitAsReadableSize()
    {
        // Units are powers of 1024 and division truncates: 1536 bytes shows "1KB" and 314572800
        // shows "300MB". Anything below 1024, zero and negatives included, shows "1KB".
        String byteLimitAsSize = "";

        // Print readable size
        if (itsByteLimit < KILO) {
            // if the byte limit is less than 1024 bytes
            // then print 1KB
            byteLimitAsSize = "1KB";
        } else if (itsByteLimit < MEGA){
            // if the total bytes is less than 1MB then print
            // the output of this division
            byteLimitAsSize = (itsByteLimit / KILO)+"KB";
        } else if (itsByteLimit < GIGA){
            // if the total bytes is less than 1GB then print
            // the output of this division
            byteLimitAsSize = (itsByteLimit / MEGA)+"MB";
        } else if (itsByteLimit < TERA){
            // if the total bytes is less than 1TB then print
            // the output of this division
            byteLimitAsSize = (itsByteLimit / GIGA)+"GB";
        } else {
            // otherwise print the output of this division
            byteLimitAsSize = (itsByteLimit / TERA)+"TB";
        }
        return byteLimitAsSize;
    }
}
