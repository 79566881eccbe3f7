/*
 * Wraps an InputStream so that skip keeps calling the inner stream until n bytes have been skipped
 * or the inner stream skips nothing. A single underlying skip may skip fewer bytes than requested.
 */
package in.solrato.ImageSearch;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long m = 0L;
		while (m < n) {
			long m2 = in.skip(n - m);
			// A result of zero ends the loop to avoid spinning at end of stream. Example: n=100,
			// with inner skips of 40 and then 60, returns 100.
			if (m2 == 0L) {
				break;
			}
			m += m2;
		}

		return m;
	}

}
