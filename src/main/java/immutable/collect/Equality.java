package immutable.collect;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * Element equality for the list classes, where either side may be null.
 */
final class Equality {
	private Equality() {
	}

	static boolean areEqual(@NullableDecl Object a, @NullableDecl Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
