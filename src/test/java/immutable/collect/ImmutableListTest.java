/*
 * Checks the shared empty ImmutableList against the java.util.List contract. It covers reads,
 * index checks with their exact messages, equality and hash against other collections, the list
 * iterator, both toArray forms, sub-lists, serialization and refused mutators. Pair, a fixed
 * two-element subclass, supplies the non-empty list needed to serialize a sub-list view. copy
 * round-trips any object through Java serialization in memory.
 */
package immutable.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/** Job 23: ImmutableList.emptyList() works as a List and refuses every change. */
public class ImmutableListTest {

    /**
     * One instance serves every test; readsOfAnEmptyList requires emptyList to return this same
     * object for any element type.
     */
    private final ImmutableList<String> list = ImmutableList.emptyList();

    /**
     * Runs the call, requires an IndexOutOfBoundsException, and returns its message so that tests
     * can compare the exact wording.
     */
    private static String outOfBounds(org.junit.function.ThrowingRunnable call) {
        return assertThrows(IndexOutOfBoundsException.class, call).getMessage();
    }

    @Test
    public void readsOfAnEmptyList() {
        assertSame(list, ImmutableList.<Integer>emptyList());
        assertEquals(0, list.size());
        assertTrue(list.isEmpty());
        assertEquals(-1, list.indexOf("a"));
        // A null search value must not throw; it is simply not found.
        assertEquals(-1, list.lastIndexOf(null));
        assertFalse(list.contains(null));
        assertFalse(list.iterator().hasNext());
    }

    @Test
    public void indexChecks() {
        // get needs an index below the size, while listIterator and subList accept an index equal
        // to the size. The messages name the bound that each method uses, so get(0) fails on size
        // 0 but listIterator(0) would not.
        assertEquals("index (0) is not below the size (0)", outOfBounds(() -> list.get(0)));
        assertEquals("index (-1) is negative", outOfBounds(() -> list.get(-1)));
        assertEquals("index (1) is past the size (0)", outOfBounds(() -> list.listIterator(1)));
        assertEquals("index (-1) is negative", outOfBounds(() -> list.listIterator(-1)));
        assertEquals("end index (1) is past the size (0)", outOfBounds(() -> list.subList(0, 1)));
        assertEquals("start index (-1) is negative", outOfBounds(() -> list.subList(-1, 0)));
        // With start 1 and end 0, the start check fires first, so the message names the start
        // index.
        assertEquals("start index (1) is past the size (0)", outOfBounds(() -> list.subList(1, 0)));
    }

    @Test
    public void equalityAndHashFollowList() {
        // Equality follows the List rules: an empty List of any class is equal, but an empty Set
        // is not.
        assertEquals(list, new ArrayList<String>());
        assertEquals(list, new LinkedList<String>());
        assertEquals(list, list);
        assertNotEquals(list, List.of("a"));
        assertNotEquals(list, new LinkedList<>(List.of("a")));
        assertNotEquals(list, Set.of());
        // The List hash formula starts at 1, so an empty list hashes to 1 like an empty ArrayList.
        assertEquals(new ArrayList<String>().hashCode(), list.hashCode());
    }

    @Test
    public void listIteratorStaysBetweenItsEnds() {
        ListIterator<String> iterator = list.listIterator();
        assertFalse(iterator.hasNext());
        assertFalse(iterator.hasPrevious());
        assertEquals(0, iterator.nextIndex());
        assertEquals(-1, iterator.previousIndex());
        // With no elements, next and previous throw NoSuchElementException. Remove, set and add
        // are refused with UnsupportedOperationException even though no element was returned.
        assertThrows(NoSuchElementException.class, iterator::next);
        assertThrows(NoSuchElementException.class, iterator::previous);
        assertThrows(UnsupportedOperationException.class, iterator::remove);
        assertThrows(UnsupportedOperationException.class, () -> iterator.set("a"));
        assertThrows(UnsupportedOperationException.class, () -> iterator.add("a"));
    }

    @Test
    public void toArrayInBothForms() {
        assertArrayEquals(new Object[0], list.toArray());
        String[] none = new String[0];
        // When the passed array is large enough, even at length 0, it is returned itself.
        assertSame(none, list.toArray(none));
        String[] larger = {"x", "y"};
        assertSame(larger, list.toArray(larger));
        // Extra room gets a null just after the last element, here at index 0, and later slots
        // keep their values.
        assertArrayEquals(new String[] {null, "y"}, larger);
        // A null array is rejected even though there is nothing to copy.
        assertThrows(NullPointerException.class, () -> list.toArray((String[]) null));
    }

    @Test
    public void subListOfTheFullAndAnEmptyRange() {
        // The full range 0 to 0 must return the list itself, not a new view.
        assertSame(list, list.subList(0, 0));
        assertEquals(List.of(), list.subList(0, 0));
    }

    /** A two-element list, for views that the empty list alone never makes. */
    static final class Pair extends ImmutableList<String> {
        @Override
        public String get(int index) {
            // Index 0 gives "a" and any other index gives "b"; there is no bounds check.
            return index == 0 ? "a" : "b";
        }

        @Override
        public int size() {
            return 2;
        }

        /**
         * The offsets span both elements, 0 to 2.
         */
        @Override
        int startOffset() {
            return 0;
        }

        @Override
        int endOffset() {
            return 2;
        }

        /**
         * Pair keeps no backing array; its elements exist only through get.
         */
        @Override
        Object[] internalArray() {
            return null;
        }
    }

    /**
     * Writes the object to an in-memory byte stream and reads it back; the unchecked cast assumes
     * the copy keeps the original's type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void serializedCopiesKeepTheirContents() throws Exception {
        assertArrayEquals(new Object[0], copy(list).toArray());
        // The sub-list from 1 to 2 of Pair holds only "b", and its serialized copy must still
        // equal that list.
        assertEquals(List.of("b"), copy(new Pair().subList(1, 2)));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void everyMutatorIsRefused() {
        // Each List mutator, including remove(0) and set(0, ...) on an empty list, must throw
        // UnsupportedOperationException rather than an index error.
        List<org.junit.function.ThrowingRunnable> mutators = List.of(() -> list.add("a"), () -> list.add(0, "a"),
                () -> list.addAll(List.of("a")), () -> list.addAll(0, List.of("a")), () -> list.remove("a"),
                () -> list.remove(0), () -> list.removeAll(List.of("a")), () -> list.retainAll(List.of("a")),
                list::clear, () -> list.set(0, "a"));
        for (org.junit.function.ThrowingRunnable mutator : mutators) {
            assertThrows(UnsupportedOperationException.class, mutator);
        }
    }
}
