package immutable.collect;

import java.util.Iterator;

/**
 * An iterator that does not support {@link #remove}.
 */
public abstract class UnmodifiableIterator<E> implements Iterator<E> {
	/**
	 * Subclasses supply hasNext and next. remove always throws.
	 */
	protected UnmodifiableIterator() {}

	/**
	 * @deprecated Unsupported operation.
	 */
	@Deprecated
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
