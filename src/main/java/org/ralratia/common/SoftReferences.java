package org.ralratia.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

import org.ralratia.common.util.ConditionUtil;

/**
 * Provides the basic type for reapable soft references.
 *
 * @param <V> The type of object referred to.
 */
abstract class SoftReferences<V> extends SoftReference<V> implements ReapableReference {
	/**
	 * Instantiates a new soft reference.
	 *
	 * @param value The reference value.
	 * @param q The reference queue.
	 */
	SoftReferences(final V value, final ReferenceQueue<Object> q) {
		// The queue is typed ReferenceQueue<Object> so that every subclass can register on the
		// shared internal queue.
		super(value, q);
	}

	/**
	 * Two references are equal when their referents are, so that the conditional remove and
	 * replace of a map match the stored reference by its value.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SoftReferences)) {
			return false;
		}
		return ConditionUtil.equals(get(), ((SoftReferences<?>) obj).get());
	}

	@Override
	public int hashCode() {
		final V value = get();
		return value != null ? value.hashCode() : 0;
	}
}
