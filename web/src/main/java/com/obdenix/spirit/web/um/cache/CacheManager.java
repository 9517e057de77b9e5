package com.obdenix.spirit.web.um.cache;

import java.util.Set;

/**
 * Interface declaring the manager for data caches
 *
 * <p>
 * The task of the <tt>CacheManager&lt;K,C extends Cache&lt;?&gt;&gt;</tt> is to
 * manage the data caches: creating, updating and disposing the
 * <tt>Cache</tt> objects. Management of the object is parameterized by the
 * type <tt>K</tt>, which serves as the key for every <tt>Cache</tt> object enclosed
 * in this class.
 *
 * @param <K>
 *            Type of keys used as identifiers of caches.
 * @param <C>
 *            Type of caches used for storage
 */
public interface CacheManager<K, C extends Cache<?>> {
	/**
	 * Get particular <tt>Cache</tt> object from the manager.
	 *
	 * <p>
	 * If the cache does not exists, method shall create the cache object and
	 * return it.
	 *
	 * @param key
	 *            the value of key identifying desired <tt>Cache</tt>
	 * @return <tt>Cache</tt> object stored at given key. Shall not return
	 *         <em>null</em>.
	 */
	public C getCache(K key);

	/**
	 * Get the set of keys possessed by the cache manager.
	 *
	 * @return All the keys, that are currently possesed by the manager.
	 */
	public Set<K> getKeys();
}
