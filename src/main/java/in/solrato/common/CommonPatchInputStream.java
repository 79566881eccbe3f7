/*
 * Makes skip keep calling the wrapped stream until the full count is skipped or a call skips
 * nothing.
 */
package in.solrato.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonPatchInputStream extends FilterInputStream
{
    public CommonPatchInputStream(InputStream in)
    {
        super(in);
    }
     
    /**
     * Example: asking for 100 when the stream skips 40 and then 60 returns 100. If it skips 40 and
     * then 0, the loop stops and returns 40. Zero or negative n returns 0.
     */
    public long skip(long n) throws IOException
    {
        long m = 0L;
        while (m < n)
        {
            long _m = in.skip(n-m);
            if (_m == 0L) break;
            m += _m;
        }
        return m;
    }
}
