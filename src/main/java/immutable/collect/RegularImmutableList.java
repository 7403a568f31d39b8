/*
 * Backs the shared empty list: size is fixed at 0, copyTo copies nothing, get checks the index
 * against a size of 0, and the array is offered to toArray through internalArray.
 */
package immutable.collect;

/**
 * Implementation of {@link ImmutableList} with 0 element.
 */
final class RegularImmutableList<E> extends ImmutableList<E> {

  /**
   * The single instance reused by emptyList and by the empty list iterator.
   */
  static final ImmutableList<Object> EMPTY_LIST = new RegularImmutableList<Object>(new Object[0], 0);

  final Object[] array;

  RegularImmutableList(Object[] array, int size) {
    this.array = array;
  }

  @Override
  public final E get(int index) {
    IndexChecks.checkElementIndex(index, 0, "index");
    return (E) array[index];
  }

  @Override
  public final int size() {
    return 0;
  }

  @Override
  final int copyTo(Object[] dst, int dstOff) {
    System.arraycopy(array, 0, dst, 0, 0);
    return 0;
  }
  @Override
  final int startOffset() {
    return 0;
  }
  @Override
  final int endOffset() {
	return 0;
  }
  @Override
  final Object[] internalArray() {
    return array;
  }
}
