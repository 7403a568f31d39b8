package immutable.collect;

import java.util.ListIterator;

/**
 * A list iterator that does not support {@link #remove}, {@link #set} or {@link #add}.
 */
public abstract class UnmodifiableListIterator<E> extends UnmodifiableIterator<E>
		implements ListIterator<E> {

	/**
	 * Subclasses supply the navigation methods. add and set always throw, like remove in the
	 * parent class.
	 */
	protected UnmodifiableListIterator() {}

	/**
	 * @deprecated Unsupported operation.
	 */
	@Deprecated
	@Override
	public final void add(E e) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @deprecated Unsupported operation.
	 */
	@Deprecated
	@Override
	public final void set(E e) {
		throw new UnsupportedOperationException();
	}
}
