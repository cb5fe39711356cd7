package org.ralratia.common;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.ralratia.common.util.ConditionUtil;

/**
 * Builds concurrent maps whose values are held through soft references. All of them share one
 * reference queue.
 */
public final class MapFactory {
	private MapFactory() {
	}

	/**
	 * Creates a new, empty map with default initial capacity,
	 * load factor, and concurrencyLevel.
	 * 
	 * @return The new, empty map.
	 */
	public static <K, V> ConcurrentMap<K, V> createConcurrentSoftMap() {
		return new ConcurrentSoftMap<K, V>();
	}

	/**
	 * Creates a new, empty map with the specified initial
	 * capacity, and with default load factor and concurrencyLevel.
	 *
	 * @param initialCapacity the initial capacity. The implementation
	 * performs internal sizing to accommodate this many elements.
	 * @return The new, empty map.
	 * 
	 * @throws IllegalArgumentException if the initial capacity is negative
	 */
	public static <K, V> ConcurrentMap<K, V> createConcurrentSoftMap(int initialCapacity) {
		return new ConcurrentSoftMap<K, V>(initialCapacity);
	}

	/**
	 * Creates a new, empty map with the specified initial capacity,
	 * load factor and concurrency level.
	 *
	 * @param initialCapacity the initial capacity. The implementation
	 * performs internal sizing to accommodate this many elements.
	 * @param loadFactor  the load factor threshold, used to control resizing.
	 * Resizing may be performed when the average number of elements per
	 * bin exceeds this threshold.
	 * @param concurrencyLevel the estimated number of concurrently
	 * updating threads. The implementation performs internal sizing
	 * to try to accommodate this many threads.
	 * @return The new, empty map.
	 *  
	 * @throws IllegalArgumentException if the initial capacity is
	 * negative or the load factor or concurrencyLevel are
	 * nonpositive.
	 */
	public static <K, V> ConcurrentMap<K, V> createConcurrentSoftMap(int initialCapacity, float loadFactor,
			int concurrencyLevel) {
		return new ConcurrentSoftMap<K, V>(initialCapacity, loadFactor, concurrencyLevel);
	}

	/**
	 * Creates a new map with the same mappings as the given map.
	 * <p>
	 * The given map is iterated to populate the map.
	 * 
	 * @param map the map
	 * @return The new map with the provided mappings.
	 * 
	 * @throws NullPointerException if the specified map is null
	 */
	public static <K, V> ConcurrentMap<K, V> createConcurrentSoftMap(Map<? extends K, SoftReferences<? extends V>> map) {
		return new ConcurrentSoftMap<K, V>(map);
	}

	/**
	 * Gets the internal reference queue.
	 *
	 * @return The internal reference queue.
	 */
	public static ReferenceQueue<Object> getInternalQueue() {
		// References from every map this class creates are registered on this single queue. Each
		// one carries reapReferent to drop its own entry.
		return InternalReferenceQueue.queue;
	}

	/**
	 * Thread-safe map implementation based on {@link ConcurrentHashMap}, 
	 * using soft references for values.
	 */
	static class ConcurrentSoftMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
		/**
		 * The garbage collector may clear values at any time. A key then stays mapped to a
		 * reference whose referent is null until the reference is reaped.
		 */
		private final ConcurrentMap<K, SoftReferences<V>> map;
		private final transient ReferenceQueue<Object> queue = InternalReferenceQueue.queue;

		/**
		 * Creates a new, empty map with default initial capacity, load factor, and concurrencyLevel.
		 */
		ConcurrentSoftMap() {
			map = new ConcurrentHashMap<>();
		}

		/**
		 * Creates a new, empty map with the specified initial capacity, and with default load factor and concurrencyLevel.
		 * <p/>
		 * 
		 * @param initialCapacity the initial capacity.  The implementation performs internal sizing to accommodate this many 
		 * elements.
		 * @throws IllegalArgumentException if the initial capacity of elements is negative.
		 */
		ConcurrentSoftMap(int initialCapacity) {
			map = new ConcurrentHashMap<>(initialCapacity);
		}

		/**
		 * Creates a new, empty map with the specified initial capacity, load factor and concurrency level.
		 * <p/>
		 * 
		 * @param initialCapacity the initial capacity.  The implementation performs internal sizing to accommodate this many 
		 * elements.
		 * @param loadFactor  the load factor threshold, used to control resizing.
		 * Resizing may be performed when the average number of elements per
		 * bin exceeds this threshold.
		 * @param concurrencyLevel the estimated number of concurrently updating threads. The implementation performs internal 
		 * sizing to try to accommodate this many threads.
		 * @throws IllegalArgumentException if the initial capacity is negative or the load factor or concurrencyLevel are nonpositive.
		 */
		ConcurrentSoftMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
			map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
		}

		/**
		 * Creates a new map with the same mappings as the given map.
		 * <p/>
		 * The given map is iterated to populate the map.
		 * 
		 * @param m the map
		 * @throws NullPointerException if the specified map is null
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ConcurrentSoftMap(Map<? extends K, SoftReferences<? extends V>> m) {
			// Copies the reference objects themselves, so both maps share the same SoftReferences.
			// The raw type bridges the wildcard value type.
			map = new ConcurrentHashMap(m);
		}

		/**
		 * Gets the value from the map.
		 *
		 * @param key The key.
		 * @return The value.
		 */
		public V get(final Object key) {
			V value = null;
			// Null is returned both for an absent key and for a cleared value. The entry is left
			// in place.
			final SoftReferences<V> softRef = map.get(key);
			if (ConditionUtil.isNotNull(softRef)) {
				value = softRef.get();
				if (ConditionUtil.isNull(value)) {
					return null;
				}
			}
			return value;
		}

		/* Sets the value into the map.
		* 
		* @param key The key.
		* @param value The value.
		* @return The previous value, or null if there was none or it was cleared.
		*/
		@Override
		public V put(final K key, final V value) {
			// The reference records the key, so reaping removes this same key. The result is read
			// from the previous reference that map.put returns.
			final SoftReferences<V> ref = map.put(key, new ReapableSoftValue<K, V>(map, key, value, queue));
			return ConditionUtil.isNull(ref) ? null : ref.get();
		}

		/**
		 * Removes the value from the map.
		 *
		 * @param key The key.
		 * @return The value.
		 */
		@Override
		public V remove(final Object key) {
			// Null means either that no entry existed or that its value was already cleared.
			final SoftReferences<V> softRef = map.remove(key);
			if (ConditionUtil.isNull(softRef)) {
				return null;
			}
			return softRef.get();
		}

		/* Removes all entries from the map.
		* 
		*/
		@Override
		public void clear() {
			map.clear();
		}

		/* Gets the size of the map.
		* 
		* @return The size.
		*/
		@Override
		public int size() {
			// Entries whose values were cleared are still counted, so this can exceed the number
			// of values get returns.
			return map.size();
		}

		/* Method for putting the value ONLY when the key does not 
		 * yet exist in the map.
		 */
		@Override
		public V putIfAbsent(final K key, final V value) {
			// A present entry whose referent was cleared counts as absent, and is replaced. Null
			// means the given value was stored.
			final SoftReferences<V> softValue = new ReapableSoftValue<K, V>(map, key, value, queue);
			final SoftReferences<V> ref = map.putIfAbsent(key, softValue);
			if (ConditionUtil.isNull(ref)) {
				return null;
			}
			// The referent is read once, so a value cleared between a check and the return is
			// not taken for a store.
			final V present = ref.get();
			if (ConditionUtil.isNotNull(present)) {
				return present;
			}
			return map.replace(key, ref, softValue) ? null : putIfAbsent(key, value);
		}

		/* Conditional removal of the entry for the key.
		*/
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public boolean remove(final Object key, final Object value) {
			return map.remove(key, new ReapableSoftValue(map, key, value, queue));
		}

		/* Conditional replacement of the value for the key.
		*/
		@Override
		public boolean replace(final K key, final V oldValue, final V newValue) {
			return map.replace(key, new ReapableSoftValue<K, V>(map, key, oldValue, queue), new ReapableSoftValue<K, V>(map,
					key, newValue, queue));
		}

		/* Method for replacing the value ONLY when it is already in the map
		*/
		@Override
		public V replace(final K key, final V value) {
			// Null means either that nothing was replaced or that the old value was already
			// cleared.
			final SoftReferences<V> ref = map.replace(key, new ReapableSoftValue<K, V>(map, key, value, queue));
			if (ConditionUtil.isNull(ref)) {
				return null;
			}
			return ref.get();
		}

		/* Gets the entrySet for iteration.
		* 
		* @return The entrySet.
		*/
		@Override
		public Set<Entry<K, V>> entrySet() {
			// A snapshot: cleared values are skipped, and the kept values are held strongly while
			// the set lives. getValue returns the value as read here, while setValue writes
			// through to the backing map.
			final Set<Entry<K, V>> entries = new LinkedHashSet<>();
			for (final Entry<K, SoftReferences<V>> entry : map.entrySet()) {
				final V value = entry.getValue().get();
				if (ConditionUtil.isNotNull(value)) {
					entries.add(new Entry<K, V>() {
						public K getKey() {
							return entry.getKey();
						}

						public V getValue() {
							return value;
						}

						public V setValue(final V val) {
							entry.setValue(new ReapableSoftValue<K, V>(map, entry.getKey(), val, queue));
							return val;
						}
					});
				}
			}
			return entries;
		}
	}

	/**
	 * Keeps a reference to the map and removes its key from it when reaped.
	 *
	 * @param <V> The type of value.
	 */
	static class ReapableSoftValue<K, V> extends SoftReferences<V> {
		/**
		 * The map and key are held so that the reference can remove its own entry.
		 */
		final ConcurrentMap<K, SoftReferences<V>> referentMap;
		final K key;

		/**
		 * Instantiates a new reapable soft value.
		 *
		 * @param referentMap The map.
		 * @param key The key.
		 * @param value The value.
		 * @param queue The reference queue.
		 */
		public ReapableSoftValue(final ConcurrentMap<K, SoftReferences<V>> referentMap, final K key, final V value,
				final ReferenceQueue<Object> queue) {
			super(value, queue);
			this.key = key;
			this.referentMap = referentMap;
		}

		/* Removes the entry for this key from the map, unless the key was put again since.
		*/
		@Override
		public void reapReferent() {
			referentMap.remove(key, this);
		}
	}

	/**
	 * The reference queue on which we place our internal references.
	 */
	static class InternalReferenceQueue {
		/**
		 * Static, so every map made by this class shares one queue.
		 */
		static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

		/*
		 * One daemon thread, started with the queue, takes each cleared reference off it and
		 * removes its entry. It ends quietly when interrupted.
		 */
		static {
			final Thread reaper = new Thread("MapFactory reaper") {
				@Override
				public void run() {
					try {
						while (true) {
							((ReapableReference) queue.remove()).reapReferent();
						}
					} catch (InterruptedException e) {
						// Nothing to do: the thread ends.
					}
				}
			};
			reaper.setDaemon(true);
			reaper.start();
		}
	}
}
