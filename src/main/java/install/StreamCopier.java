package install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies one stream into another until the end of the input, either directly or as a Runnable
 * (used to redirect the output of a running process to the log stream of the output console).
 *
 * The streams are never closed here: their owners go on using them.
 */
public class StreamCopier implements Runnable
{
	private final int bufferSize;
	private final InputStream in;
	private final OutputStream out;

	/**
	 * @param bufferSize the size of the transfer buffer
	 * @param in the stream to read from
	 * @param out the stream to write to
	 */
	public StreamCopier(int bufferSize, InputStream in, OutputStream out) {
		this.bufferSize = bufferSize;
		this.in = in;
		this.out = out;
	}

	/**
	 * Copies the input stream to the output stream.
	 */
	@Override
	public void run() {
		try {
			streamcopy(new byte[bufferSize], in, out);
		}
		catch(IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}

	/**
	 * Copies a stream into another until the end of the input.
	 * @param buffer the transfer buffer
	 * @param in the stream to read from
	 * @param out the stream to write to
	 * @throws IOException
	 */
	public static void streamcopy(byte[] buffer, InputStream in, OutputStream out) throws IOException {
		streamcopy(buffer, in, out, null, 0, -1);
	}

	/**
	 * Copies a stream into another until the end of the input, reporting the percentage done to the logger
	 * when the total size is known.
	 * @param buffer the transfer buffer
	 * @param in the stream to read from
	 * @param out the stream to write to
	 * @param logger the output gui to update on our progress
	 * @param offset the number of bytes already transferred before this copy
	 * @param size the total number of bytes, or 0 or less when unknown
	 * @throws IOException
	 */
	public static void streamcopy(byte[] buffer, InputStream in, OutputStream out, OutputConsole logger, long offset, long size) throws IOException {
		long copied = 0;
		int read;
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			copied += read;
			if(size > 0)
				logger.setProgress((int) ((offset + copied) * 100 / size));
		}
	}
}
