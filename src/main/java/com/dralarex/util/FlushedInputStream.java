package com.dralarex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip() goes on until it has skipped the bytes asked for or the stream has ended,
 * as the image decoder expects of a slow network stream.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0) {
				if (read() < 0)
					break;
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
