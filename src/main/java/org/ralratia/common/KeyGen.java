package org.ralratia.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.ralratia.common.util.ConditionUtil;

/**
 * {@code KeyGen} is a helper class for creating a {@code Key}.
 */
public final class KeyGen {

	private KeyGen() {
	}

	/**
	 * @param value
	 *            The value used for specifying a condition on a key.
	 * @return A regular key
	 */
	public static <T> Key<T> getKey(final T value) {
		ConditionUtil.verifyNotNull(value);
		// Overloads are chosen by static type at compile time. An argument typed as Object lands
		// here even when it holds a Class or an annotation.
		return new KeyImpl<>(value, new ObjectComposer<T>(value));
	}

	/**
	 * @param type
	 *            Type of the object under the {@code Key}
	 */

	public static <T> Key<T> getKey(final Class<T> type) {
		ConditionUtil.verifyNotNull(type);
		// An annotation class gets the same composer kind that AnnotationComposer.getTypeComposer
		// yields, so both describe the type alike.
		if (Annotation.class.isAssignableFrom(type))
			return new KeyImpl<>(type, new AnnotationTypeComposer((Class) type));
		// For a general class
		return new KeyImpl<>(type, new ClassComposer<T>(type));
	}

	/**
	 * @param annotation
	 *            The annotation used for specifying the {@code Key}
	 */

	public static <A extends Annotation> Key<A> getKey(final A annotation) {
		ConditionUtil.verifyNotNull(annotation);
		return new KeyImpl<>(annotation, new AnnotationComposer<A>(annotation));
	}

	/**
	 * Kept in KeyImpl so that keys built from different composer kinds never hash or compare
	 * alike.
	 */
	enum ComposerType {
		OBJECT, CLASS, ANNOTATION, ANNOTATION_TYPE
	}

	/**
	 * {@code Composer} represents conditions on composite objects. It provides
	 * the way to retrieve one of following objects.
	 */

	public static interface Composer {

		/**
		 * @param <T>
		 *            Type to be returned from {@code compositeObject}.
		 * @return If the composer is conditioned on an instance of an object, it
		 *         returns the object.
		 *         <p>
		 *         If the composer is used for founding a class type, it returns
		 *         the class.
		 *         </p>
		 *         <p>
		 *         If the composer is used for handling an annotation, it
		 *         returns the annotation.
		 *         </p>
		 *         <p>
		 *         If the composer is used for handling a type which is inherited
		 *         from {@code Annotation}, it returns the annotation type.
		 *         </p>
		 */
		<T> T getCompositeObject();

		/**
		 * A composer is used for retrieving type of object which is solved by
		 * the composer.
		 * 
		 * @return A type of object which is identified by the composer.
		 */
		Class<?> getType();

		/**
		 * Returns the composer which identifies the type of the composite
		 * object.
		 * 
		 * @return {@code Composer} for identifying the type.
		 */
		Composer getTypeComposer();
	}

	static class ObjectComposer<T> implements Composer {
		final T object;

		ObjectComposer(T object) {
			ConditionUtil.verifyNotNull(object, "The object is null");
			this.object = object;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T getCompositeObject() {
			return object;
		}

		@Override
		public int hashCode() {
			return object != null ? object.hashCode() : 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ObjectComposer))
				return false;
			ObjectComposer<?> other = (ObjectComposer<?>) obj;
			if (object == null) {
				if (other.object != null)
					return false;
			} else {
				// Runtime classes must match exactly, so two objects of different classes differ
				// here even when equals on them says otherwise.
				if (object.getClass() != other.object.getClass())
					return false;
				if (!object.equals(other.object))
					return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return object.toString();
		}

		@Override
		public Class<?> getType() {
			return object.getClass();
		}

		@Override
		public Composer getTypeComposer() {
			// An instance maps to the composer that a class key for its runtime class would hold.
			return new ClassComposer<T>((Class<T>) object.getClass());
		}

	}

	static class ClassComposer<T> implements Composer {

		final Class<T> type;

		ClassComposer(Class<T> type) {
			ConditionUtil.verifyNotNull(type, "The type is null");
			this.type = type;
		}

		@Override
		public Class<T> getCompositeObject() {
			return type;
		}

		@Override
		public int hashCode() {
			return type.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClassComposer))
				return false;
			ClassComposer<?> other = (ClassComposer<?>) obj;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return type.toString();
		}

		@Override
		public Class<T> getType() {
			return type;
		}

		@Override
		public Composer getTypeComposer() {
			// A class composer is already at type level, so it is its own type composer.
			return this;
		}

	}

	static class AnnotationComposer<A extends Annotation> implements Composer {
		final A annotation;

		AnnotationComposer(A annotation) {
			ConditionUtil.verifyNotNull(annotation, "The annotation is null");
			this.annotation = annotation;
		}

		@Override
		public A getCompositeObject() {
			return annotation;
		}

		@Override
		public Class<? extends Annotation> getType() {
			return annotation.annotationType();
		}

		@Override
		public int hashCode() {
			return annotation.hashCode();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof AnnotationComposer))
				return false;
			AnnotationComposer<A> other = (AnnotationComposer<A>) obj;
			if (annotation == null) {
				if (other.annotation != null)
					return false;
			} else {
				// The annotation types are compared before equals. An annotation and a different
				// annotation type never match.
				if (annotation.annotationType() != other.annotation
						.annotationType())
					return false;
				if (!annotation.equals(other.annotation))
					return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return annotation.toString();
		}

		@Override
		public Composer getTypeComposer() {
			// Returns the same composer kind that getKey(Class) builds for an annotation class.
			return new AnnotationTypeComposer(annotation.annotationType());
		}

	}

	static class AnnotationTypeComposer implements Composer {

		final Class<? extends Annotation> annotationType;

		AnnotationTypeComposer(Class<? extends Annotation> annotationType) {
			ConditionUtil.verifyNotNull(annotationType,
					"The annotation type is null");
			this.annotationType = annotationType;
		}

		@Override
		public Class<? extends Annotation> getCompositeObject() {
			return annotationType;
		}

		@Override
		public Class<?> getType() {
			return annotationType;
		}

		@Override
		public int hashCode() {
			return annotationType.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof AnnotationTypeComposer))
				return false;
			AnnotationTypeComposer other = (AnnotationTypeComposer) obj;
			if (annotationType == null) {
				if (other.annotationType != null)
					return false;
			} else if (!annotationType.equals(other.annotationType))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return annotationType.toString();
		}

		@Override
		public Composer getTypeComposer() {
			return this;
		}

	}

	/**
	 * The hash is fixed at construction from type, composer and composerType. These must not
	 * change afterwards, or lookups in hash maps break.
	 */
	static class KeyImpl<T> implements Key<T> {

		final Class<?> type;
		// Caching hash code for this Key
		final int hashCode;
		T instance = null;

		Composer composer = null;
		ComposerType composerType = null;

		KeyImpl(Class<T> type, Composer composer) {
			this.type = type;
			this.composer = composer;
			// This must be set before calculateHashCode, which reads it.
			composerType = getComposerType(composer);
			hashCode = calculateHashCode(this.type, composerType, composer);
		}

		KeyImpl(T value, Composer composer) {
			this.instance = value;
			// A subclass instance gives a different type than its superclass, so the keys differ.
			this.type = value.getClass();
			this.composer = composer;
			composerType = getComposerType(composer);
			hashCode = calculateHashCode(type, composerType, this.composer);
		}

		<A extends Annotation> KeyImpl(A annotation, Composer composer) {
			this.type = annotation.annotationType();
			instance = (T) annotation;
			this.composer = composer;
			composerType = getComposerType(composer);
			hashCode = calculateHashCode(type, composerType, composer);
		}

		private static ComposerType getComposerType(Composer composer) {

			// The four composer classes are unrelated, so the order of checks does not matter. A
			// null composer fails every check and ends in a NullPointerException while building
			// the message.
			if (composer instanceof ClassComposer)
				return ComposerType.CLASS;
			else if (composer instanceof ObjectComposer)
				return ComposerType.OBJECT;
			else if (composer instanceof AnnotationComposer)
				return ComposerType.ANNOTATION;
			else if (composer instanceof AnnotationTypeComposer)
				return ComposerType.ANNOTATION_TYPE;
			else
				throw new IllegalArgumentException("Unexpected composer : "
						+ composer.getClass().getName());
		}

		private static int calculateHashCode(Class<?> type,
				ComposerType composerType, Composer composer) {
			// Class keys hash on the type, the others on the composer. For example, a composer
			// hash of 7 and an enum hash of 100 give 7 * 31 + 100 = 317. The int arithmetic wraps
			// on overflow. Enum hashes are identity hashes, so values differ between runs.
			if (composerType.equals(ComposerType.CLASS))
				return type.hashCode() * 31 + composerType.hashCode();
			else if (composerType.equals(ComposerType.OBJECT))
				return composer.hashCode() * 31 + composerType.hashCode();
			else if (composerType.equals(ComposerType.ANNOTATION))
				return composer.hashCode() * 31 + composerType.hashCode();
			else if (composerType.equals(ComposerType.ANNOTATION_TYPE))
				return composer.hashCode() * 31 + composerType.hashCode();
			else
				return 0;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// An exact class match is required, so a subclass of KeyImpl never equals a KeyImpl.
			if (getClass() != obj.getClass())
				return false;
			KeyImpl<?> other = (KeyImpl<?>) obj;
			// All three parts must match. This stays consistent with the hash, which uses only
			// some of them.
			if (composer.equals(other.composer)
					&& composerType.equals(other.composerType)
					&& type.equals(other.type))
				return true;
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Type getType() {
			return type;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Composer getComposer() {
			return composer;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public T getInstance() {
			return this.instance;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("KeyImpl [");
			sb.append("composer=" + composer.toString() + ", ");
			sb.append("composerType=" + composerType.toString() + ", ");
			sb.append("hashCode=" + hashCode + ", ");
			sb.append("instance=" + instance + ", ");
			sb.append("type=" + type + "]");
			return sb.toString();
		}

	}
}
