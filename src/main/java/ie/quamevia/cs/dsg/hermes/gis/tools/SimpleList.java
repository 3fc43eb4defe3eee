package ie.quamevia.cs.dsg.hermes.gis.tools;

/**
 * Object list over a public backing array, where count marks how many leading slots are in use and
 * callers may read data and count directly. Adding methods call ArrayUtils.growArray when the
 * array is full, and removal shifts later elements left and nulls the freed slot.
 */
public final class SimpleList {

	public Object[] data;
	public int count;

	public SimpleList(int initialSize) {
		// A size of zero or less falls back to 10 slots.
		data = new Object[initialSize <= 0 ? 10 : initialSize];
		count = 0;
	}

	public void clear() {
		data = new Object[10];
		count = 0;
	}

	public SimpleList(SimpleList sRecords) {
		count = sRecords.count;
		data = new Object[sRecords.data.length];
		// Copies the whole backing array, unused slots included; the elements themselves are
		// shared.
		System.arraycopy(sRecords.data, 0, data, 0, data.length);
	}

	public int indexOf(Object obj, int startIndex) {
		// A null target returns -1 without scanning from startIndex up to count - 1.
		if (obj != null) {
			for (int j = startIndex; j < count; j++)
				if (obj.equals(data[j]))
					return j;

			return -1;
		} else {
			return -1;
		}
	}

	public int lastIndexOf(Object obj, int startIndex) {
		// Scans backwards from startIndex to 0; a start at or past count returns -1.
		if (startIndex < count) {
			for (int j = startIndex; j >= 0; j--)
				if (obj.equals(data[j]))
					return j;

			return -1;
		} else {
			return -1;
		}
	}

	public int removeElementAt(int index) {
		// Returns 0 on success and -1 when out of range; with count 4, removing index 1 shifts 2
		// elements.
		if (index < count && index >= 0) {
			int moved = count - index - 1;
			if (moved > 0)
				System.arraycopy(data, index + 1, data, index, moved);
			count--;
			// Nulling the vacated slot releases the reference held there.
			data[count] = null;
			return 0;
		} else {
			return -1;
		}
	}

	public int insertElementAt(Object obj, int index) {
		int newCount = count + 1;
		// index may equal count, which appends, but anything beyond gives -1.
		if (index >= newCount)
			return -1;
		if (newCount > data.length)
			data = (Object[]) ArrayUtils.growArray(data, index);
		System.arraycopy(data, index, data, index + 1, count - index);
		data[index] = obj;
		count++;
		return 0;
	}

	public void addElement(Object obj) {
		int newCount = count + 1;
		if (newCount > data.length)
			data = (Object[]) ArrayUtils.growArray(data, newCount);
		data[count++] = obj;
	}

	public void addAll(SimpleList sr) {
		int newCount = count + sr.count;
		if (newCount > data.length)
			data = (Object[]) ArrayUtils.growArray(data, newCount);
		for (int j = count; j < newCount; j++)
			data[j] = sr.data[j - (newCount - sr.count)];

		count = newCount;
	}

}
