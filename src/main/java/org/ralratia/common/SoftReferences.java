package org.ralratia.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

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
}
