/*
 * Checks ConditionUtil's guards. verifyNotNull passes a non-null value and throws
 * NullPointerException with the given message for null. equals treats two nulls as equal and one
 * null as unequal, and otherwise compares with equals. verifyState throws the exact exception it
 * was given, and only when the condition is false.
 */
package org.ralratia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConditionUtilTest {
	@Test
	public void verifyNotNullThrowsWithMessage() {
		ConditionUtil.verifyNotNull("x", "unused");
		try {
			ConditionUtil.verifyNotNull(null, "The object is null");
			fail();
		} catch (NullPointerException e) {
			assertEquals("The object is null", e.getMessage());
		}
	}

	@Test
	public void equalsHandlesNulls() {
		assertTrue(ConditionUtil.equals(null, null));
		assertFalse(ConditionUtil.equals(null, "a"));
		assertFalse(ConditionUtil.equals("a", null));
		// Equal but distinct strings count as equal, so the comparison is not by identity.
		assertTrue(ConditionUtil.equals("a", new String("a")));
	}

	@Test
	public void verifyStateThrowsGivenExceptionOnlyWhenFalse() {
		final IllegalStateException ex = new IllegalStateException();
		ConditionUtil.verifyState(true, ex);
		try {
			ConditionUtil.verifyState(false, ex);
			fail();
		} catch (IllegalStateException e) {
			// The same instance is thrown, not a new exception of that type.
			assertSame(ex, e);
		}
	}
}
