package org.ralratia.common;

import java.lang.reflect.Type;

/**
 * {@code Key} is a composite key which consists of a type and a composer of the
 * key.
 * <p>
 * The {@code Key} has a type and a composite object which specifies conditions
 * on the key. It is created by {@code KeyGen}.
 * </p>
 * <p>
 * A type is used for specifying actual object which is stored under the key. A
 * composer is used for specifying a composite identity of the key. A composer
 * can be built from an instance of an object, a class, an annotation or an
 * annotation type.
 * </p>
 */
public interface Key<T> {
	/**
	 * The type the key stands for. It is the runtime class of the value for an instance key, and
	 * the annotation type for an annotation key.
	 */
	Type getType();

	KeyGen.Composer getComposer();

	/**
	 * Returns the value or annotation the key was built from, or null for a key built from a
	 * class.
	 */
	T getInstance();
}
