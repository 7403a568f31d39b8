/*
 * Base for immutable collections: the add, remove, retain and clear methods are final and throw.
 * toArray is built on four hooks that subclasses supply, namely copyTo, the start and end offsets,
 * and an optional shared backing array.
 */
package immutable.collect;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableCollectionBase<E> extends AbstractCollection<E>
		implements Serializable {
	ImmutableCollectionBase() {
	}

	/**
	 * @deprecated This method cannot be used to add to an immutable collection.
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public final boolean addAll(Collection<? extends E> newElements) {
		throw new UnsupportedOperationException();
	}

	abstract int copyTo(Object[] dest, int offset);
	abstract int endOffset();
	abstract int startOffset();
	abstract @NullableDecl Object[] internalArray();

	/**
	 * @deprecated This method cannot be used to modify an immutable collection.
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final boolean removeAll(Collection<?> oldElements) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final boolean retainAll(Collection<?> elementsToKeep) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Passed by toArray() so that it takes the resize path; for an empty collection this same
	 * shared array is returned.
	 */
	private static final Object[] EMPTY_ARRAY = new Object[0];

	@Override
	public final Object[] toArray() {
		return toArray(EMPTY_ARRAY);
	}

	@Override
	public final <T> T[] toArray(T[] other) {
		Objects.requireNonNull(other);
		int size = size();
		// Example: size 3 with a length-5 array copies into slots 0 to 2 and sets slot 3 to null.
		// With a length-1 array, a backing array is copied by its offset range into a new array of
		// the argument's type; without one, a new array of size 3 is made and filled by copyTo.
		if (other.length < size) {
			Object[] internal = internalArray();
			if (internal != null) {
				return Arrays.copyOfRange(
						internal, startOffset(), endOffset(), (Class<? extends T[]> )other.getClass());
			}
			other = (T[]) Array.newInstance(other.getClass().getComponentType(), size);
		} else if (other.length > size) {
			other[size] = null;
		}
		copyTo(other, 0);
		return other;
	}
}
