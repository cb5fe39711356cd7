/*
 * Checks the three kinds of key KeyGen builds: value keys, class keys and annotation keys. It
 * covers how each kind compares for equality, what instance and type each key holds, and how a
 * class key relates to the type composer of the other kinds. Methods a and b carry different
 * @Execute values, so their annotations give a pair that must not match.
 */
package org.ralratia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.ralratia.common.annotation.Execute;

public class KeyGenTest {
	@Execute("a")
	public void a() {
	}

	@Execute("b")
	public void b() {
	}

	private static Execute execute(String method) throws Exception {
		return KeyGenTest.class.getMethod(method).getAnnotation(Execute.class);
	}

	@Test
	public void valueKeysFollowEqualityAndClass() {
		// Value keys compare by equals, not identity, since new String gives a distinct object.
		assertEquals(KeyGen.getKey("door"), KeyGen.getKey(new String("door")));
		assertEquals(KeyGen.getKey("door").hashCode(), KeyGen.getKey(new String("door")).hashCode());
		// 7 boxes to Integer and 7L to Long, so equal numbers of different classes give unequal
		// keys.
		assertNotEquals(KeyGen.getKey(7), KeyGen.getKey(7L));
	}

	@Test(expected = NullPointerException.class)
	public void valueKeyOfNullThrows() {
		KeyGen.getKey((Object) null);
	}

	@Test
	public void classKeyHasNoInstanceAndMatchesTypeComposers() throws Exception {
		final Key<String> classKey = KeyGen.getKey(String.class);
		assertNull(classKey.getInstance());
		assertEquals(String.class, classKey.getType());
		// The class key's composer is the type composer of a value key of that same class.
		assertEquals(classKey.getComposer(), KeyGen.getKey("door").getComposer().getTypeComposer());

		final Key<Execute> annotationTypeKey = KeyGen.getKey(Execute.class);
		assertNull(annotationTypeKey.getInstance());
		assertEquals(annotationTypeKey.getComposer(), KeyGen.getKey(execute("a")).getComposer().getTypeComposer());
	}

	@Test
	public void annotationKeyHoldsAnnotationAndItsValues() throws Exception {
		final Key<Execute> key = KeyGen.getKey(execute("a"));
		assertEquals(Execute.class, key.getType());
		// The key keeps the annotation object itself rather than a copy of its values.
		assertSame(execute("a"), key.getInstance());
		assertEquals(key, KeyGen.getKey(execute("a")));
		assertNotEquals(key, KeyGen.getKey(execute("b")));
	}

	@Test
	public void keysOfOneTypeFromOtherComposerKindsDiffer() throws Exception {
		// Both sides have type String, yet a class key never equals a value key.
		assertNotEquals(KeyGen.getKey(String.class), KeyGen.getKey("door"));
		assertNotEquals(KeyGen.getKey(Execute.class), KeyGen.getKey(execute("a")));
	}
}
