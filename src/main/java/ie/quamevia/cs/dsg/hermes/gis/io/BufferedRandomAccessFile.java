/*
 * Serves reads and writes at a logical file pointer from one in-memory window, touching the
 * RandomAccessFile only to reload the window or write it back. Moving the pointer costs nothing;
 * the next access outside the window calls fillBuffer, which flushes a dirty window before
 * reloading from the pointer.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile read and written through one buffer. The buffer holds a window of the file
 * starting at bufferStart; written bytes stay in it until flush, close or a move of the window.
 */
public class BufferedRandomAccessFile {
	/**
	 * Open modes, as the J2ME Connector constants.
	 */
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	private File file;
	private RandomAccessFile raf;
	private byte[] buffer;
	private long bufferStart;
	/**
	 * Valid bytes in the window, at most buffer.length; 0 at or past the end of the file.
	 */
	private int bufferLength;
	private boolean dirty;
	private long pointer;

	public BufferedRandomAccessFile(File file, int mode, int bufferSize) throws IOException {
		this.file = file;
		// Any mode other than READ also opens the file for writing.
		raf = new RandomAccessFile(file, mode == READ ? "r" : "rw");
		buffer = new byte[bufferSize];
	}

	/**
	 * Makes the window start at the file pointer, writing out what was written into the old one.
	 */
	private void fillBuffer() throws IOException {
		flush();
		raf.seek(pointer);
		bufferStart = pointer;
		bufferLength = 0;
		int n;
		// Loops because one read may return fewer bytes than asked; stops at a full window or the
		// end of the file.
		while (bufferLength < buffer.length && (n = raf.read(buffer, bufferLength, buffer.length - bufferLength)) > 0)
			bufferLength += n;
	}

	public void flush() throws IOException {
		if (dirty) {
			raf.seek(bufferStart);
			raf.write(buffer, 0, bufferLength);
			dirty = false;
		}
	}

	public int skipBytes(int n) throws IOException {
		// Only the pointer moves, with no bounds check, and the count returned is always n.
		pointer += n;
		return n;
	}

	public long getFilePointer() throws IOException {
		return pointer;
	}

	public void seek(long pos) throws IOException {
		pointer = pos;
	}

	public long getLength() throws IOException {
		// Bytes appended in the window may not be in the file yet, so the window's end can lie
		// beyond raf.length.
		return Math.max(raf.length(), bufferStart + bufferLength);
	}

	/**
	 * @return the next byte, or -1 at the end of the file
	 */
	public int read() throws IOException {
		if (pointer < bufferStart || pointer >= bufferStart + bufferLength) {
			fillBuffer();
			if (bufferLength == 0)
				return -1;
		}
		// Masking returns 0..255, so -1 can only mean the end of the file.
		return buffer[(int) (pointer++ - bufferStart)] & 0xFF;
	}

	/**
	 * @return the number of bytes read, or -1 if the end of the file came first
	 */
	public int read(byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			if (pointer < bufferStart || pointer >= bufferStart + bufferLength) {
				fillBuffer();
				if (bufferLength == 0)
					break;
			}
			int n = Math.min(b.length - done, (int) (bufferStart + bufferLength - pointer));
			System.arraycopy(buffer, (int) (pointer - bufferStart), b, done, n);
			pointer += n;
			done += n;
		}
		// An empty array gives 0; otherwise -1 only when not a single byte was read.
		return (done == 0 && b.length > 0) ? -1 : done;
	}

	public void write(int b) throws IOException {
		// The byte may go into the window, or append right after its valid part.
		if (pointer < bufferStart || pointer > bufferStart + bufferLength || pointer >= bufferStart + buffer.length)
			fillBuffer();
		// Example: an 8-byte buffer at bufferStart 100 with bufferLength 3 takes pointer 103 as an
		// append, raising bufferLength to 4; pointer 104 or 108 forces a refill first.
		int index = (int) (pointer++ - bufferStart);
		buffer[index] = (byte) b;
		if (index == bufferLength)
			bufferLength++;
		dirty = true;
	}

	public void write(byte[] b) throws IOException {
		for (int i = 0; i < b.length; i++)
			write(b[i]);
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		int b = read();
		if (b == -1)
			throw new EOFException();
		return b;
	}

	public void writeByte(int v) throws IOException {
		write(v);
	}

	public void close() throws IOException {
		// Flushes first so written bytes reach the file before it closes.
		flush();
		raf.close();
	}

	public String toString() {
		return "BufferedRandomAccessFile[" + file + ", pointer=" + pointer + "]";
	}
}
