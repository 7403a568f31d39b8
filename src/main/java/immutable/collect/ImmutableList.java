/*
 * Immutable random-access list whose reads all go through the subclasses' get and size. Mutating
 * list methods throw, and contains and the index searches scan with equals. equals accepts any
 * List of the same size whose elements match in order by Equality.areEqual, and hashCode uses the
 * List formula. subList returns this, the shared empty list or a SubImmutableList view.
 */
package immutable.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * An immutable, random-access list.
 */
public abstract class ImmutableList<E> extends ImmutableCollectionBase<E>
implements List<E>, RandomAccess {

	public static <E> ImmutableList<E> emptyList() {
		return (ImmutableList<E>)RegularImmutableList.EMPTY_LIST;
	}

	ImmutableList() {
	}

	@Override
	int copyTo(Object[] dest, int offset) {
		int size = this.size();

		for (int index = 0; index < size; ++index) {
			dest[index] = this.get(index);
		}
		return size;
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final boolean addAll(int index, Collection<? extends E> newElements) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final E remove(int index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Deprecated
	@Override
	public final E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean contains(@NullableDecl Object object) {
		return this.indexOf(object) >= 0;
	}

	@Override
	public ImmutableList<E> subList(int fromIndex, int toIndex) {
		IndexChecks.checkPositionIndexes(fromIndex, toIndex, this.size());
		// Example: on a size-5 list, subList(0,5) returns this, subList(2,2) returns the shared
		// empty list, and subList(1,3) returns a view with offset 1 and size 2.
		int length = toIndex - fromIndex;
		if (length == this.size()) {
			return this;
		} else {
			return (length != 0) ?
					new SubImmutableList<E>(this, fromIndex, length) : emptyList();
		}
	}

	@Override
	public final boolean equals(@NullableDecl Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof List)) {
			return false;
		}
		List<?> other = (List<?>)obj;
		int size = this.size();
		if (size != other.size()) {
			return false;
		}

		// Random-access lists are compared by index; otherwise both iterators are walked and the
		// lists match only if they run out together.
		if (other instanceof RandomAccess) {
			for (int index = 0; index < size; ++index) {
				if (!Equality.areEqual(get(index), other.get(index))) {
					return false;
				}
			}
			return true;
		}

		// The other list is not RandomAccess
		Iterator<E> i1 = this.iterator();
		Iterator<?> i2 = other.iterator();
		while (i1.hasNext()) {
			if (!i2.hasNext()) {
				return false;
			}

			E e1 = i1.next();
			Object o2 = i2.next();
			if (!Equality.areEqual(e1, o2)) {
				return false;
			}
		}

		return !i2.hasNext();
	}

	private static final UnmodifiableListIterator<Object> EMPTY_ITERATOR =
			new ImmutableListIterator<Object>(RegularImmutableList.EMPTY_LIST, 0);

	@Override
	public final UnmodifiableListIterator<E> listIterator(int index) {
		IndexChecks.checkPositionIndex(index, size(), "index");

		// An empty list gets the shared iterator at position 0, the only position within a size of
		// 0.
		return isEmpty()
				? (UnmodifiableListIterator<E>)EMPTY_ITERATOR
						: new ImmutableListIterator<>(this, index);
	}

	@Override
	public final int hashCode() {
		int size = this.size();
		int hash = 1;

		for (int index = 0; index < size; ++index) {
			// Same formula as List.hashCode: starting at 1, each element folds in as hash times 31
			// plus its hash, so a one-element list gives 31 plus that element's hash.
			hash = hash * 31 + this.get(index).hashCode();
		}
		return hash;
	}

	@Override
	public final int indexOf(@NullableDecl Object object) {
		// A null argument returns -1 without scanning, so contains(null) is false.
		if (object == null) {
			return -1;
		}

		int size = this.size();
		for (int i = 0; i <= size - 1; ++i) {
			Object element = this.get(i);
			if (object.equals(element)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public final Iterator<E> iterator() {
		return listIterator(0);
	}

	@Override
	public final int lastIndexOf(@NullableDecl Object obj) {
		if (obj == null) {
			return -1;
		}

		for (int i = this.size() - 1; i >= 0; --i) {
			Object element = get(i);
			if (obj.equals(element)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public final ListIterator<E> listIterator() {
		return listIterator(0);
	}
}
