/*
 * Reads and writes the values found in shapefile-style index files: little-endian shorts, ints,
 * longs and doubles, big-endian ints, points and boxes built from doubles, fixed-length strings,
 * and 8-, 20- and 40-byte index records. Most values have a stream form, which moves bytes at the
 * current position of the buffered file and updates read or written, and a buffer form, which
 * encodes into or decodes from a byte array at an offset and touches neither counter.
 * FileSystemPageStore uses the buffer forms to build and parse whole pages. Compound methods call
 * the primitive ones, so their bytes are counted there. Callers position the file with seek before
 * stream reads or writes.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeConstants;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Binary reader and writer for mixed-endian record files, backed by a buffered random access file.
 * The fields read and written count bytes requested through this class, not bytes actually
 * transferred.
 */
public class LittleEndianFile implements ShapeConstants {
	/**
	 * Protected, so only subclasses and this package see these running totals.
	 */
	protected int read;
	protected int written;
	/**
	 * Scratch array shared by every readPoint call, so two threads must not call readPoint on one
	 * instance at the same time.
	 */
	private float[] pt = new float[2];
	private BufferedRandomAccessFile io;

	public LittleEndianFile(File f) throws FileNotFoundException, IOException {
		// Throws NumberFormatException if the gis.source.buffer property is missing or not an
		// integer.
		int bufferSize = Integer.parseInt(MobileGIS.getProperties().getProperty("gis.source.buffer"));
		// The buffer size comes from the gis.source.buffer property, read once when the file is
		// opened.
		io = new BufferedRandomAccessFile(f, 3, bufferSize);

	}

	public final void skipBytes(int count) throws IOException {
		// Moves the position without changing the read counter.
		io.skipBytes(count);
	}

	/**
	 * Narrowed to int, so positions past Integer.MAX_VALUE wrap around.
	 */
	public final int getFilePointer() throws IOException {
		return (int) io.getFilePointer();
	}

	public void flush() throws IOException {
		io.flush();
	}

	public final void seek(long pos) throws IOException {
		io.seek(pos);
	}

	public final long length() throws IOException {
		return io.getLength();
	}

	/**
	 * The read counter grows by the full array length even when fewer bytes come back or the end
	 * of file is reached.
	 */
	public final int read(byte[] b) throws IOException {
		read += b.length;
		return io.read(b);
	}

	/**
	 * The written counter grows by the array length before the bytes are handed to io.
	 */
	public final void write(byte[] b) throws IOException {
		written += b.length;
		io.write(b);
	}

	public final Rectangle readBox() throws IOException {
		// Two points, each two 8-byte little-endian doubles.
		byte[] boundBytes = new byte[32];
		read(boundBytes);

		return readBox(boundBytes, 0);
	}

	/**
	 * Reads two 16-byte points, at off and off + 16, as opposite corners. Any NaN coordinate turns
	 * the whole box into Rectangle.EMPTY.
	 */
	public final Rectangle readBox(byte[] b, int off) {
		Rectangle box = new Rectangle(
				readPoint(b, off),
				readPoint(b, off + 16));

		if (Float.isNaN(box.vertexAt(0).lat) || Float.isNaN(box.vertexAt(0).lon) ||
				Float.isNaN(box.vertexAt(2).lat) || Float.isNaN(box.vertexAt(2).lon))
			box = Rectangle.EMPTY;

		return box;
	}

	public final Point readPoint() throws IOException {
		// Narrows both doubles to float, so precision beyond float is lost.
		readLEFloats(pt, 2);
		return new Point((float) pt[0], (float) pt[1]);
	}

	public final Point readPoint(byte[] b, int off) {
		// The buffer form keeps file order: the double at off goes first and the one at off + 8
		// second, with no pair swap as in readPoint().
		return new Point(readLEDouble(b, off), readLEDouble(b, off + 8));
	}

	/**
	 * Reads from b at offsets 0 and 4 regardless of off, so callers must pass a buffer holding the
	 * record at its start.
	 */
	public IndexEntry readIndexRecord(byte[] b, int off, int recordNumber, int shapeType) {
		return new IndexEntry(recordNumber,
				shapeType,
				readBEInt(b, 0),
				readBEInt(b, 4),
				null);
	}

	public IndexEntry readSpatialIndexRecord(int recordNumber, int shapeType) throws IOException {
		// Java evaluates arguments left to right, so this reads 40 bytes in order: the BE offset,
		// the BE contentLength, then the 32-byte box.
		return new IndexEntry(recordNumber, shapeType,
				readBEInt(), readBEInt(), readBox());
	}

	public final IndexEntry readIndexRecord(int recordNumber, int shapeType) throws IOException {
		// Eight bytes: the BE offset, then the BE contentLength.
		byte[] recBytes = new byte[8];
		read(recBytes);

		return readIndexRecord(recBytes, 0, recordNumber, shapeType);
	}

	public final double readLEDouble(byte[] b, int off) {
		return Double.longBitsToDouble(
				readLELong(b, off)
		);
	}

	public final double readLEDouble() throws IOException {
		byte[] b = new byte[8];
		read(b);
		return Double.longBitsToDouble(
				readLELong(b, 0)
		);
	}

	/**
	 * Reads numberToRead doubles, 8 bytes each, before checking that f is large enough. The loop
	 * swaps each pair, so for numberToRead = 2 the double at byte 8 goes to f[0] and the one at
	 * byte 0 to f[1]. An odd count leaves the last double unused.
	 */
	public final float[] readLEFloats(float[] f, int numberToRead) throws IOException {
		byte[] b = new byte[numberToRead * 8];
		read(b);

		if (f.length < numberToRead)
			throw new IllegalArgumentException("LIF: readLEFloats() Array argument of insufficient size.");

		for (int i = 0; i + 1 < numberToRead; i += 2) {
			f[i] = (float) Double.longBitsToDouble(
					readLELong(b, (i + 1) * 8));
			f[i + 1] = (float) Double.longBitsToDouble(
					readLELong(b, i * 8));
		}

		return f;
	}

	public final long readLELong() throws IOException {
		byte[] b = new byte[8];
		read(b);
		return readLELong(b, 0);
	}

	/**
	 * Byte 0 is least significant. The 0xFFL mask stops sign extension of negative bytes into the
	 * upper bits.
	 */
	public final long readLELong(byte[] b, int off) {
		// Example: bytes 01 00 00 00 00 00 00 80 give 0x8000000000000001.
		return (b[off + 0] & 0xFFL) |
				(b[off + 1] & 0xFFL) << 8 |
				(b[off + 2] & 0xFFL) << 16 |
				(b[off + 3] & 0xFFL) << 24 |
				(b[off + 4] & 0xFFL) << 32 |
				(b[off + 5] & 0xFFL) << 40 |
				(b[off + 6] & 0xFFL) << 48 |
				(b[off + 7] & 0xFFL) << 56;
	}

	public final int readBEInt() throws IOException {
		byte[] beInt = new byte[4];
		read(beInt);
		return readBEInt(beInt, 0);
	}

	public final int readLEInt() throws IOException {
		byte[] leInt = new byte[4];
		read(leInt);
		return readLEInt(leInt, 0);
	}

	/**
	 * Addition and OR give the same result here because the masked bytes never overlap.
	 */
	public final int readLEInt(byte[] b, int off) {
		// Example: bytes 78 56 34 12 give 0x12345678.
		return ((b[off + 3] & 0xFF) << 24) +
				((b[off + 2] & 0xFF) << 16) +
				((b[off + 1] & 0xFF) << 8) +
				((b[off + 0] & 0xFF));
	}

	public final int readBEInt(byte[] b, int off) {
		// Byte 0 is most significant, so bytes 78 56 34 12 give 0x78563412 here.
		return ((b[off + 0] & 0xFF) << 24) |
				((b[off + 1] & 0xFF) << 16) |
				((b[off + 2] & 0xFF) << 8) |
				((b[off + 3] & 0xFF));
	}

	/**
	 * Reading ahead and checking only byte2 suffices: if byte1 hit the end of file, byte2 does
	 * too. The counter still grows by 2 when the exception is thrown.
	 */
	public final short readLEShort() throws IOException {
		int byte1 = io.read();
		int byte2 = io.read();
		read += 2;
		if (byte2 == -1)
			throw new EOFException();
		else
			return (short) ((byte2 << 8) + (byte1));

	}

	public final short readLEShort(byte[] b, int off) {
		int byte1 = b[off + 0] & 0xFF;
		int byte2 = b[off + 1] & 0xFF;
		// The cast to short takes the sign from the high byte: bytes FF FF give 65535, which
		// becomes -1.
		return (short) ((byte2 << 8) + (byte1));
	}

	/**
	 * Decodes with the platform default charset and trims, so both leading and trailing spaces and
	 * NUL padding are dropped.
	 */
	public final String readString(int length) throws IOException {
		byte[] array = new byte[length];
		read(array);
		String s = new String(array);
		return s.trim();
	}

	public final byte readByte() throws IOException {
		byte b = io.readByte();
		read++;
		return b;
	}

	public final int readUnsignedByte() throws IOException {
		read++;
		// Unlike readByte, the counter grows before the read, so it counts the byte even when the
		// read throws.
		return io.readUnsignedByte();
	}

	/**
	 * Pads shorter strings with NUL chars, or cuts longer ones, to length characters. The byte
	 * count equals length only when the default charset uses one byte per character.
	 */
	public final void writeString(String string, int length) throws IOException {
		if (string.length() < length) {
			String newstring = zeroFill(string, length);
			write(newstring.getBytes());
		} else {
			String newstring = string.substring(0, length);
			write(newstring.getBytes());
		}

	}

	private final String zeroFill(String string, int length) {
		char[] oldchars = string.toCharArray();
		char[] newchars = new char[length];
		// Copies the existing chars and fills the rest with char 0. For example, "ab" with length
		// 4 becomes "ab\0\0".
		for (int i = 0; i <= newchars.length - 1; i++) {
			if (i <= oldchars.length - 1) {
				newchars[i] = oldchars[i];
			} else
				newchars[i] = 0;

		}
		return new String(newchars);
	}

	public final void zeroFill(int bytes) throws IOException {
		// Writes the zero bytes at the current position, counted in written.
		byte[] zeroBytes = new byte[bytes];
		write(zeroBytes);
	}

	public final void writeByte(int v) throws IOException {
		io.writeByte(v);
		written++;
	}

	/*
    * Writes out a LITTLE ENDIAN SHORT
    */
	public final void writeLEShort(short s) throws IOException {
		// Writes single bytes straight to io, so the counter is updated here by hand.
		io.write(s & 0xff);
		// The high byte goes second, so 0x1234 is written as 0x34 then 0x12.
		io.write((s >>> 8) & 0xff);

		written += 2;
	}

	/*
    * Writes out a LITTLE ENDIAN INT
    */
	public final void writeLEInt(int i) throws IOException {
		// Four single-byte writes, low byte first. The counter grows by 4 only after all four
		// succeed.
		io.write(i & 0xff);
		io.write((i >>> 8) & 0xff);
		io.write((i >>> 16) & 0xff);
		io.write((i >>> 24) & 0xff);
		written += 4;
	}

	/**
	 * The buffer form writes no file and changes no counter. 0x12345678 becomes 78 56 34 12.
	 */
	public final void writeLEInt(byte[] buffer, int off, int i) {
		buffer[off] = (byte) (i & 0xff);
		buffer[off + 1] = (byte) ((i >>> 8) & 0xff);
		buffer[off + 2] = (byte) ((i >>> 16) & 0xff);
		buffer[off + 3] = (byte) ((i >>> 24) & 0xff);
	}

	public final void writeBEInt(int v) throws IOException {
		// Shift binds tighter than the mask, so each byte is (v >> n) & 0xFF, and the sign bits
		// from the arithmetic shift are masked away.
		io.write(v >> 24 & 0xFF);
		io.write(v >> 16 & 0xFF);
		io.write(v >> 8 & 0xFF);
		io.write(v & 0xFF);

		written += 4;
	}

	public final void writeBEInt(byte[] buffer, int off, int v) {
		// Same byte order as the stream form, written into the buffer instead.
		buffer[off] = (byte) (v >> 24 & 0xFF);
		buffer[off + 1] = (byte) (v >> 16 & 0xFF);
		buffer[off + 2] = (byte) (v >> 8 & 0xFF);
		buffer[off + 3] = (byte) (v & 0xFF);
	}

	public final void writeLEDouble(double d) throws IOException {
		// doubleToLongBits turns every NaN into one canonical NaN bit pattern, which readBox still
		// recognises as NaN.
		writeLELong(Double.doubleToLongBits(d));
	}

	/*
    * Writes a LITTLE ENDIAN DOUBLE into the buffer
    */
	public final void writeLEDouble(byte[] buffer, int off, double d) {
		writeLELong(buffer, off, Double.doubleToLongBits(d));
	}

	public final void writeLELong(long l) throws IOException {
		// The cast to int happens before the mask, which still keeps the low byte of l.
		io.write((int) l & 0xFF);
		io.write((int) (l >>> 8) & 0xFF);
		io.write((int) (l >>> 16) & 0xFF);
		io.write((int) (l >>> 24) & 0xFF);
		io.write((int) (l >>> 32) & 0xFF);
		io.write((int) (l >>> 40) & 0xFF);
		io.write((int) (l >>> 48) & 0xFF);
		io.write((int) (l >>> 56) & 0xFF);
		written += 8;
	}

	public final void writeLELong(byte[] buffer, int off, long l) {
		// Mirrors readLELong(b, off), least significant byte first.
		buffer[off + 0] = (byte) (l & 0xFF);
		buffer[off + 1] = (byte) ((l >>> 8) & 0xFF);
		buffer[off + 2] = (byte) ((l >>> 16) & 0xFF);
		buffer[off + 3] = (byte) ((l >>> 24) & 0xFF);
		buffer[off + 4] = (byte) ((l >>> 32) & 0xFF);
		buffer[off + 5] = (byte) ((l >>> 40) & 0xFF);
		buffer[off + 6] = (byte) ((l >>> 48) & 0xFF);
		buffer[off + 7] = (byte) ((l >>> 56) & 0xFF);
	}

	/*
	 *===================================================================================================
	 *
	 *   *****   Compound Data Type Handling  ******   
	 * 
	 * The following methods should not change the value of 'read' or
	 * 'written' as they rely on the previous methods to do the actual
	 * I/O and hence did alter these fields.
	 * 
	 *===================================================================================================
	 */

	/*
	 * Writes a BOX according to the ESRI Shapefile specifications.
	 */
	public final void writeBox(Rectangle box) throws IOException {
		// Corners 0 and 2 are written as min and max, matching the order readBox expects.
		writePoint(box.vertexAt(0));
		writePoint(box.vertexAt(2));
	}

	public final void writeBox(byte[] b, int off, Rectangle box) {
		// Fills 32 bytes at off in the layout readBox(b, off) reads.
		writePoint(b, off, box.vertexAt(0));
		writePoint(b, off + 16, box.vertexAt(2));
	}

	/*
	 * Writes a 2D POINT according to the ESRI Shapefile specifications.
	 */
	public final void writePoint(Point point) throws IOException {
		// Longitude is written first, as x, then latitude, as y. readLEFloats' pair swap is what
		// matches this order on the way back in.
		writeLEDouble(point.getLongitude());
		writeLEDouble(point.getLatitude());
	}

	public final void writePoint(byte[] b, int off, Point point) {
		// Sixteen bytes: longitude at off, latitude at off + 8.
		writeLEDouble(b, off, point.getLongitude());
		writeLEDouble(b, off + 8, point.getLatitude());
	}

	/**
	 * Writes an index record into a given byte array
	 *
	 * @param b      The byte buffer to write to
	 * @param off    The offset within the buffer
	 * @param record The index entry to write
	 */
	public final void writeIndexRecord(byte[] b, int off, IndexEntry record) {
		// Writes at offsets 0 and 4 regardless of off, mirroring readIndexRecord.
		writeBEInt(b, 0, record.offset);
		writeBEInt(b, 4, record.contentLength);
	}

	/**
	 * Writes out an index record for the spatial or non-spatial index.
	 * The position and length of the record in the .shp file are stored
	 * at the slot given by the record's id.
	 *
	 * @param record Record to be written out
	 */
	public final void writeIndexRecord(IndexEntry record) throws IOException {
		// A 100-byte header is followed by 8-byte slots numbered from 1. For example, id 3 maps to
		// 100 + 2 * 8 = 116.
		int indexOffset = 100 + (record.id - 1) * 8;

		// pad the file with empty entries until it reaches the slot
		while (indexOffset > length()) {
			// Each pass appends 8 zero bytes at the end until the slot is no longer past the end.
			// For id 1 on an empty file this takes 13 passes, to length 104, and the slot write
			// then fills bytes 100 to 107.
			seek(length());
			write(new byte[8]);
		}

		byte[] bytes = new byte[8];
		// Encodes with the buffer form, which writes at index 0 of bytes.
		writeIndexRecord(bytes, 0, record);

		// go back to intended position and write in index entry
		seek(indexOffset);
		// Overwrites the 8-byte slot. Every padding write and this slot write add 8 to the written
		// counter.
		write(bytes);
	}

	public final void writeIndexEntryData(IndexEntry entry) throws IOException {
		// Bytes 0 to 3 stay zero. The layout is offset, contentLength, id, shapeType, which
		// readIndexEntryData reads back in constructor order.
		byte[] b = new byte[20];

		writeBEInt(b, 4, entry.offset);
		writeBEInt(b, 8, entry.contentLength);

		writeBEInt(b, 12, entry.id);
		writeBEInt(b, 16, entry.shapeType);

		write(b);
	}

	public final IndexEntry readIndexEntryData() throws IOException {
		byte[] b = new byte[20];
		read(b);

		// Arguments follow the constructor's order (id, shapeType, offset, contentLength). The box
		// is null, so callers that need bounds read the box separately, as FileSystemPageStore
		// does.
		return new IndexEntry(readBEInt(b, 12), readBEInt(b, 16),
				readBEInt(b, 4), readBEInt(b, 8), null);
	}


	/**
	 * Produces the 40-byte layout that readSpatialIndexRecord reads: two big-endian ints followed
	 * by a box.
	 */
	public final void writeSpatialIndexRecord(IndexEntry record) throws IOException {
		// The stream form: 40 bytes at the current position, all counted in written.
		writeBEInt(record.offset);
		writeBEInt(record.contentLength);
		writeBox(record.bounds);
	}

	public void close() throws IOException {
		io.close();
	}

	public String toString() {
		return io.toString();
	}

}
