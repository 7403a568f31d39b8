package immutable.collect;

/**
 * Index checks for the list classes. Each throws IndexOutOfBoundsException with a message that
 * names the bad index and the size it was checked against.
 */
final class IndexChecks {
	private IndexChecks() {
	}

	/**
	 * An element index must lie in 0 to size - 1, so an empty list has none.
	 */
	static int checkElementIndex(int index, int size, String desc) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(desc + " (" + index + ") is negative");
		}
		if (index >= size) {
			throw new IndexOutOfBoundsException(desc + " (" + index + ") is not below the size (" + size + ")");
		}
		return index;
	}

	/**
	 * A position lies between elements, so it may also equal size.
	 */
	static int checkPositionIndex(int index, int size, String desc) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(desc + " (" + index + ") is negative");
		}
		if (index > size) {
			throw new IndexOutOfBoundsException(desc + " (" + index + ") is past the size (" + size + ")");
		}
		return index;
	}

	/**
	 * A range of positions, as subList takes it: 0 <= start <= end <= size.
	 */
	static void checkPositionIndexes(int start, int end, int size) {
		checkPositionIndex(start, size, "start index");
		checkPositionIndex(end, size, "end index");
		if (end < start) {
			throw new IndexOutOfBoundsException(
					"end index (" + end + ") is before start index (" + start + ")");
		}
	}
}
