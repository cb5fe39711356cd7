/*
 * Tests the ConcurrentMap returned by MapFactory, which holds its values softly. The tests cover
 * the ConcurrentMap return values, writes made through entrySet, conditional calls that match on
 * value, and the removal of entries whose values the collector cleared. They also cover an old
 * ReapableSoftValue that is reaped after it was replaced, the rejection of a negative capacity,
 * and building a map from existing SoftReferences.
 */
package org.ralratia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.Test;

public class MapFactoryTest {
	@Test
	public void softMapStoresReadsAndRemoves() {
		final ConcurrentMap<String, String> m = MapFactory.createConcurrentSoftMap();
		m.put("door", "open");
		assertEquals("open", m.get("door"));
		assertNull(m.get("window"));
		// With the key absent, putIfAbsent returns null and stores the value, which remove then
		// returns.
		assertNull(m.putIfAbsent("window", "shut"));
		assertEquals("shut", m.remove("window"));
		// With the key present, putIfAbsent returns the current "open" and changes nothing.
		assertEquals("open", m.putIfAbsent("door", "shut"));
		assertEquals("open", m.get("door"));
		assertEquals("open", m.replace("door", "shut"));
		assertEquals("shut", m.get("door"));
		// replace on an absent key returns null and stores nothing, so the map is empty once
		// "door" is removed.
		assertNull(m.replace("window", "shut"));
		assertEquals("shut", m.remove("door"));
		assertTrue(m.isEmpty());
	}

	@Test
	public void entrySetValueWritesThroughAndClearEmpties() {
		final ConcurrentMap<String, String> m = MapFactory.createConcurrentSoftMap(4);
		m.put("door", "open");
		for (final Entry<String, String> entry : m.entrySet()) {
			assertEquals("door", entry.getKey());
			assertEquals("open", entry.getValue());
			// setValue on the iterated entry writes through to the map, as the next read shows.
			entry.setValue("shut");
		}
		assertEquals("shut", m.get("door"));
		m.clear();
		assertEquals(0, m.size());
	}

	@Test
	public void conditionalReplaceAndRemoveMatchOnValue() {
		final ConcurrentMap<String, String> m = MapFactory.createConcurrentSoftMap();
		m.put("door", "open");
		// The expected old value "ajar" does not match "open", so nothing is replaced.
		assertFalse(m.replace("door", "ajar", "shut"));
		// A distinct String equal to "open" matches, so the value check uses equals.
		assertTrue(m.replace("door", new String("open"), "shut"));
		assertEquals("shut", m.get("door"));
		assertFalse(m.remove("door", "open"));
		assertTrue(m.remove("door", new String("shut")));
		assertTrue(m.isEmpty());
	}

	@Test
	public void entriesOfClearedValuesAreReaped() throws Exception {
		final ConcurrentMap<Integer, byte[]> m = MapFactory.createConcurrentSoftMap();
		for (int i = 0; i < 8; i++) {
			// Each value is 1 << 20 = 1,048,576 bytes and is reachable only through the map's soft
			// references.
			m.put(i, new byte[1 << 20]);
		}
		fillHeap();
		final long end = System.currentTimeMillis() + 10000;
		// Entries may leave the map some time after their values are cleared, so this polls every
		// 10 ms for up to 10 seconds.
		while (m.size() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, m.size());
	}

	@Test
	public void reapingAReplacedReferenceKeepsTheNewerEntry() {
		final ConcurrentMap<String, SoftReferences<String>> backing = new ConcurrentHashMap<>();
		final MapFactory.ReapableSoftValue<String, String> first = new MapFactory.ReapableSoftValue<>(backing, "door",
				"open", null);
		backing.put("door", first);
		// The newer value replaces first under the same key, as happens when a key is written
		// again.
		backing.put("door", new MapFactory.ReapableSoftValue<>(backing, "door", "shut", null));
		first.clear();
		// Reaping the stale reference must not remove the newer entry that now holds the key.
		first.reapReferent();
		assertEquals("shut", backing.get("door").get());
	}

	// The JVM clears every soft reference before it throws OutOfMemoryError.
	private static void fillHeap() {
		// Allocates 1 MiB blocks until the heap runs out, which forces soft references to be
		// cleared.
		final List<byte[]> hog = new ArrayList<>();
		try {
			while (true) {
				hog.add(new byte[1 << 20]);
			}
		} catch (OutOfMemoryError e) {
			// Drops the blocks so later tests have heap to work with.
			hog.clear();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void negativeCapacityThrows() {
		MapFactory.createConcurrentSoftMap(-1);
	}

	@Test(expected = IllegalArgumentException.class)
	public void negativeCapacityWithLoadFactorThrows() {
		// A negative capacity is also rejected by the three-argument overload.
		MapFactory.createConcurrentSoftMap(-1, 0.75f, 1);
	}

	@Test
	public void copiesMapOfSoftReferences() {
		final Map<String, SoftReferences<? extends String>> refs = new HashMap<>();
		// reapReferent is a no-op here, so clearing this reference never removes anything itself.
		final SoftReferences<String> ref = new SoftReferences<String>("open", MapFactory.getInternalQueue()) {
			public void reapReferent() {
			}
		};
		refs.put("door", ref);
		final ConcurrentMap<String, String> m = MapFactory.createConcurrentSoftMap(refs);
		assertEquals("open", m.get("door"));
		assertEquals(1, m.size());
		// Once its referent is cleared, the copied entry counts as absent, so putIfAbsent returns
		// null and stores "shut".
		ref.clear();
		assertNull(m.putIfAbsent("door", "shut"));
		assertEquals("shut", m.get("door"));
	}
}
