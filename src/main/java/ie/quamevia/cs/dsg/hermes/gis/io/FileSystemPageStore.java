/*
 * Keeps the nodes of an R-tree as fixed-size pages in one file, with page 0 holding the offset of
 * the root's page. The constructor opens the file, may load the whole decrypted content into
 * memory, works out where new pages go, and loads the root. Nodes are decoded once per page offset
 * by loadNode and kept in a NodeCache keyed by that offset, so repeated getNode calls for one
 * child return the same object. Changes reach the file only when a node's save or setRoot writes a
 * page. getEmptyNode takes offsets from the free list returned by getFreePages before it grows the
 * file, and every page read or written adds the page size to the byte counters.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.PageStore;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeException;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import milator.util.EncryptionUtil;

/**
 * Keeps the pages of an R-tree in a file.
 * <p/>
 * The file is a row of pages of index.spatial.storage.pagesize bytes each; offsets below are
 * byte offsets, from the start of the file or of a page. Multi-byte values use the byte orders of
 * LittleEndianFile. Page 0 is the header, every later page one node:
 * <pre>
 * header page (offset 0)
 *   0   LE long  offset of the root node's page
 * node page (offset k * pagesize, k >= 1)
 *   0   byte     1 for a leaf, 0 for an inner node
 *   1   LE int   number of entries n
 *   5   n entries, one after the other:
 *       leaf entry, 52 bytes: the 20-byte record of LittleEndianFile.writeIndexEntryData
 *           0  (unused, 0)  4  BE int offset  8  BE int contentLength
 *           12 BE int id    16 BE int shapeType
 *         then the entry's box (at 20)
 *       inner entry, 40 bytes: LE long offset of the child's page, then the child's box (at 8)
 * box, 32 bytes (LittleEndianFile.readBox/writeBox)
 *   0   LE double  longitude of the min corner   8   LE double  latitude of the min corner
 *   16  LE double  longitude of the max corner   24  LE double  latitude of the max corner
 * </pre>
 * The rest of a page is zero. When MobileGIS.needsXorDecryption() is set, the whole file is read
 * into memory through EncryptionUtil.decryptXor, and the store can then not be written.
 */
public class FileSystemPageStore extends PageStore {
	/**
	 * Covers the flag byte and the 4-byte entry count; the first entry of a node page starts at
	 * this offset.
	 */
	public static final int NODE_HEADER_SIZE = 5;
	public static final int BOX_SIZE = 32;
	/**
	 * With the 20-byte record in the class comment, this gives 20 + 32 = 52 bytes per leaf entry.
	 */
	public static final int LEAF_ENTRY_SIZE = IndexEntry.RECORD_LENGTH + BOX_SIZE;
	/**
	 * An 8-byte child page offset plus the box: 40 bytes per inner entry.
	 */
	public static final int NODE_ENTRY_SIZE = 8 + BOX_SIZE;

	private File file;
	private LittleEndianFile lif;
	/**
	 * The decrypted file when it was read whole into memory, else null.
	 */
	private byte[] data;
	private NodeCache cache;
	private FileSystemNode root;
	/**
	 * Offset where getEmptyNode appends a page when the free list is empty. The constructor rounds
	 * it up to a multiple of the page size, and each append adds one page.
	 */
	private long nextPageOffset;
	/**
	 * Grows by a whole page on every readPage call. This includes the in-memory path, where no
	 * file read takes place.
	 */
	private int bytesRead;
	private int bytesWritten;

	public FileSystemPageStore(File file) throws TreeException {
		this.file = file;
		if (!file.exists())
			throw new TreeException("No index file " + file);
		try {
			lif = new LittleEndianFile(file);
			// Once data is set, readPage copies from it and never touches lif, and writePage
			// refuses every write.
			if (MobileGIS.needsXorDecryption()) {
				FileInputStream in = new FileInputStream(file);
				try {
					// Reads file.length() bytes through the stream and keeps the decrypted result
					// as the in-memory copy of the file.
					data = EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, in, (int) file.length());
				} finally {
					in.close();
				}
			}
			cache = new NodeCache();
			// New pages go after the last whole or partial page.
			nextPageOffset = (lif.length() + getPageSize() - 1) / getPageSize() * getPageSize();
			// Takes the first 8 bytes of the header page as the root's offset. The root's parent
			// is left as loadNode built it.
			root = loadNode(lif.readLELong(readPage(0), 0));
		} catch (IOException e) {
			throw new TreeException(e);
		}
	}

	private byte[] readPage(long offset) throws IOException {
		byte[] page = new byte[getPageSize()];
		if (data != null) {
			// A page that starts past the end of data stays all zero, and one that runs past the
			// end is zero-padded. For example, 2500 bytes of data and offset 2048 copy 452 bytes.
			// loadNode decodes an all-zero page as an inner node with no entries.
			if (offset < data.length)
				System.arraycopy(data, (int) offset, page, 0, Math.min(page.length, data.length - (int) offset));
		} else {
			lif.seek(offset);
			lif.read(page);
		}
		bytesRead += page.length;
		return page;
	}

	private void writePage(long offset, byte[] page) throws IOException {
		// Checked before any seek, so a store read into memory never moves or changes the file.
		if (data != null)
			throw new IOException("The index was read into memory and can not be written");
		lif.seek(offset);
		lif.write(page);
		bytesWritten += page.length;
	}

	/**
	 * The node at offset, from the cache or else read from its page.
	 */
	private FileSystemNode loadNode(long offset) throws IOException {
		Long key = Long.valueOf(offset);
		// On a cache hit the same object comes back, with any changes made since it was loaded,
		// and no page is read.
		FileSystemNode node = (FileSystemNode) cache.get(key);
		if (node == null) {
			byte[] page = readPage(offset);
			// Any nonzero flag byte counts as a leaf. save only ever writes 1 or 0.
			node = new FileSystemNode(offset, page[0] != 0);
			int count = lif.readLEInt(page, 1);
			int off = NODE_HEADER_SIZE;
			for (int i = 0; i < count; i++) {
				if (node.isLeaf()) {
					// Reads the fields at the positions save writes them (id at 12, shapeType at
					// 16, offset at 4, contentLength at 8) and passes them in the constructor's
					// order. The box follows the 20-byte record.
					node.addEntry(new IndexEntry(lif.readBEInt(page, off + 12), lif.readBEInt(page, off + 16),
							lif.readBEInt(page, off + 4), lif.readBEInt(page, off + 8),
							lif.readBox(page, off + IndexEntry.RECORD_LENGTH)));
					off += LEAF_ENTRY_SIZE;
				} else {
					// The child's page offset ends up in the entry's pointOffset, which getNode
					// follows and FileSystemNode.getEntry matches on.
					node.addEntry(new IndexEntry(lif.readBox(page, off + 8), lif.readLELong(page, off)));
					off += NODE_ENTRY_SIZE;
				}
			}
			// Keyed by the boxed offset, the same key getEmptyNode uses, so a new node and a later
			// load of its page resolve to one object.
			cache.put(key, node);
		}
		return node;
	}

	/**
	 * Reuses the most recently freed page first, since the free list is popped. Otherwise it
	 * appends at nextPageOffset. The page is not written until the node's save, so a fresh
	 * appended page does not exist in the file before then.
	 */
	public TreeNode getEmptyNode(boolean isleaf) {
		long offset;
		if (!getFreePages().isEmpty()) {
			offset = ((Long) getFreePages().pop()).longValue();
		} else {
			offset = nextPageOffset;
			nextPageOffset += getPageSize();
		}
		FileSystemNode node = new FileSystemNode(offset, isleaf);
		cache.put(Long.valueOf(offset), node);
		return node;
	}

	public TreeNode getRoot() {
		return root;
	}

	public void setRoot(TreeNode node) throws TreeException {
		root = (FileSystemNode) node;
		// The root has no parent. The whole header page is then rewritten, so every byte after the
		// 8-byte offset becomes zero. In-memory stores fail here with a TreeException.
		root.setParent(null);
		byte[] header = new byte[getPageSize()];
		lif.writeLELong(header, 0, root.offset);
		try {
			writePage(0, header);
		} catch (IOException e) {
			throw new TreeException(e);
		}
	}

	/**
	 * The node's page goes on the free list, for getEmptyNode to hand out again.
	 */
	public void free(TreeNode node) {
		FileSystemNode fsNode = (FileSystemNode) node;
		cache.remove(fsNode);
		// The next getEmptyNode call hands this offset out again. The old bytes stay in the page
		// until the new node is saved.
		getFreePages().push(Long.valueOf(fsNode.offset));
	}

	public IndexEntry createEntryPointingNode(TreeNode nn) {
		// Pairs the node's current bounds with its page offset. This is the inner-entry form that
		// save writes as a long and a box.
		return new IndexEntry(nn.getBounds(), ((FileSystemNode) nn).offset);
	}

	public TreeNode getNode(IndexEntry entry, TreeNode parent) throws TreeException {
		try {
			TreeNode node = loadNode(entry.pointOffset);
			// The parent is set on every call, cached nodes included, so it is whichever node
			// asked for this child last.
			node.setParent(parent);
			return node;
		} catch (IOException e) {
			throw new TreeException(e);
		}
	}

	public void close() throws TreeException {
		// The cache is emptied before the file is closed. Node changes that were never saved are
		// not written.
		cache.clear();
		try {
			lif.close();
		} catch (IOException e) {
			throw new TreeException(e);
		}
	}

	public int getBytesRead() {
		return bytesRead;
	}

	public int getBytesWritten() {
		return bytesWritten;
	}

	public String toString() {
		return "FileSystemPageStore[" + file + ", pagesize=" + getPageSize() + ", read=" + bytesRead
				+ ", written=" + bytesWritten + "]";
	}

	/**
	 * A node living in the page at offset.
	 */
	private class FileSystemNode extends TreeNode {
		private long offset;

		FileSystemNode(long offset, boolean leaf) {
			super(leaf);
			this.offset = offset;
		}

		public IndexEntry getEntry(TreeNode child) {
			// Linear search of this node's entries for the one whose pointOffset equals the
			// child's page offset. Returns null when no entry refers to the child.
			long childOffset = ((FileSystemNode) child).offset;
			for (int i = 0; i < getEntriesCount(); i++) {
				if (getEntry(i).pointOffset == childOffset)
					return getEntry(i);
			}
			return null;
		}

		public void save() throws TreeException {
			// Each save starts from a fresh zeroed page, so the bytes after the last entry are
			// always zero.
			byte[] page = new byte[getPageSize()];
			page[0] = (byte) (isLeaf() ? 1 : 0);
			lif.writeLEInt(page, 1, getEntriesCount());
			int off = NODE_HEADER_SIZE;
			for (int i = 0; i < getEntriesCount(); i++) {
				IndexEntry e = getEntry(i);
				if (isLeaf()) {
					// Bytes 0 to 3 of the record stay zero, as in
					// LittleEndianFile.writeIndexEntryData.
					lif.writeBEInt(page, off + 4, e.offset);
					lif.writeBEInt(page, off + 8, e.contentLength);
					lif.writeBEInt(page, off + 12, e.id);
					lif.writeBEInt(page, off + 16, e.shapeType);
					lif.writeBox(page, off + IndexEntry.RECORD_LENGTH, e.bounds);
					off += LEAF_ENTRY_SIZE;
				} else {
					lif.writeLELong(page, off, e.pointOffset);
					lif.writeBox(page, off + 8, e.bounds);
					off += NODE_ENTRY_SIZE;
				}
			}
			try {
				writePage(offset, page);
			} catch (IOException e) {
				throw new TreeException(e);
			}
		}

		/**
		 * Equality and hash depend only on the page offset, so two objects for the same page are
		 * equal. The hash folds the high 32 bits into the low ones, as Long.hashCode does.
		 */
		public boolean equals(Object obj) {
			return obj instanceof FileSystemNode && ((FileSystemNode) obj).offset == offset;
		}

		public int hashCode() {
			return (int) (offset ^ (offset >>> 32));
		}

		public String toString() {
			return "Node[offset=" + offset + ", leaf=" + isLeaf() + ", entries=" + getEntriesCount() + "]";
		}
	}
}
