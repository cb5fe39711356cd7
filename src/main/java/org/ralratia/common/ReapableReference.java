package org.ralratia.common;

/**
 * Implemented by references that can remove their own map entry.
 */
interface ReapableReference {
	/* Removes the entry which holds this reference.
	*/
	void reapReferent();
}
