/*
 * Unboxes a Long for a raw ToLongFunction; a non-Long argument throws ClassCastException.
 */
package app.connection;

import java.util.function.ToLongFunction;

public final class LongUnboxer implements ToLongFunction {
	@Override
	public long applyAsLong(final Object o) {
		return (Long) o;
	}
}
