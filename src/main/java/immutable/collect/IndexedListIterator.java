/*
 * Iterates a list by index with a single cursor that sits between elements; a subclass supplies
 * only getElement, and each step in either direction moves the cursor by one and reads the element
 * it passed.
 */
package immutable.collect;

import java.util.NoSuchElementException;

/**
 * A list iterator over the positions 0 to size, reading each element through getElement. Moving
 * past either end throws NoSuchElementException.
 */
abstract class IndexedListIterator<E> extends UnmodifiableListIterator<E> {
	private final int size;
	private int position;

	protected IndexedListIterator(int size, int position) {
		// A start equal to size is accepted, so an iterator can begin at the end with hasNext
		// false and previous available.
		IndexChecks.checkPositionIndex(position, size, "index");
		this.size = size;
		this.position = position;
	}

	protected abstract E getElement(int index);

	@Override
	public final boolean hasNext() {
		return position < size;
	}

	@Override
	public final E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return getElement(position++);
	}

	@Override
	public final int nextIndex() {
		return position;
	}

	@Override
	public final boolean hasPrevious() {
		return position > 0;
	}

	@Override
	public final E previous() {
		if (!hasPrevious()) {
			throw new NoSuchElementException();
		}
		return getElement(--position);
	}

	@Override
	public final int previousIndex() {
		// Is -1 at the start of the list, which ListIterator callers read as "no previous
		// element".
		return position - 1;
	}
}
