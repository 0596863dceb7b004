package alvodor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered big-endian session input into which decoded bytes can be pushed back.
 */
public class BufferedDataInputStream extends DataInputStream {

	private final PushbackSource source;

	public BufferedDataInputStream(InputStream in) {
		this(new PushbackSource(new BufferedInputStream(in)));
	}

	private BufferedDataInputStream(PushbackSource source) {
		super(source);
		this.source = source;
	}

	/**
	 * Copies b[off..off+len); the following reads return these bytes, in order, before any
	 * bytes not yet read (earlier insertions included).
	 */
	public void insertBuffer(byte[] b, int off, int len) {
		source.insert(b, off, len);
	}

	/** The underlying stream, read only after the pushed-back bytes are used up. */
	private static final class PushbackSource extends FilterInputStream {
		private byte[] pushed = new byte[0];
		private int pos = 0;

		PushbackSource(InputStream in) {
			super(in);
		}

		void insert(byte[] b, int off, int len) {
			int left = pushed.length - pos;
			byte[] buf = new byte[len + left];
			System.arraycopy(b, off, buf, 0, len);
			System.arraycopy(pushed, pos, buf, len, left);
			pushed = buf;
			pos = 0;
		}

		public int read() throws IOException {
			if (pos < pushed.length) {
				return pushed[pos++] & 0xFF;
			}
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (pos < pushed.length) {
				int n = Math.min(len, pushed.length - pos);
				System.arraycopy(pushed, pos, b, off, n);
				pos += n;
				return n;
			}
			return in.read(b, off, len);
		}

		public long skip(long n) throws IOException {
			if (n <= 0) {
				return 0;
			}
			if (pos < pushed.length) {
				int k = (int) Math.min(n, pushed.length - pos);
				pos += k;
				return k;
			}
			return in.skip(n);
		}

		public int available() throws IOException {
			return (pushed.length - pos) + in.available();
		}

		public boolean markSupported() {
			return false;
		}
	}
}
