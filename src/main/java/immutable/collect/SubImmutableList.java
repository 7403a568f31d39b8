/*
 * View of a slice of a parent list: reads shift the index by offset and delegate to the parent,
 * and the offsets add onto the parent's so toArray copies the right range.
 */
package immutable.collect;

final class SubImmutableList<E> extends ImmutableList<E> {
	final ImmutableList<E> parent;
	final int offset;
	final int size;

	SubImmutableList(ImmutableList<E> parent, int offset, int size) {
		this.parent = parent;
		this.offset = offset;
		this.size = size;
	}

	@Override final int endOffset() {
		return parent.startOffset() + offset + size;
	}

	@Override final int startOffset() {
		return parent.startOffset() + offset;
	}

	@Override final Object[] internalArray() {
		return parent.internalArray();
	}

	@Override
	public final ImmutableList<E> subList(int fromIndex, int toIndex) {
		// Re-slices the parent directly so views never nest: a view at offset 2 asked for
		// subList(1,3) becomes parent.subList(3,5).
		IndexChecks.checkPositionIndexes(fromIndex, toIndex, size);
		return parent.subList(fromIndex + offset, toIndex + offset);
	}

	@Override
	public final E get(int index) {
		IndexChecks.checkElementIndex(index, size, "index");
		return parent.get(index + offset);
	}

	@Override
	public final int size() {
		return size;
	}
}
