package immutable.collect;

/**
 * Obtains an {@code UnmodifiableListIterator} starting from a certain
 * position.
 */
final class ImmutableListIterator<E> extends IndexedListIterator<E> {
	private final ImmutableList<E> list;

	/**
	 * The size is read once here. This holds because the list never changes.
	 */
	ImmutableListIterator(ImmutableList<E> list, int start) {
		super(list.size(), start);
		this.list = list;
	}

	@Override
	protected final E getElement(int index) {
		return list.get(index);
	}
}
