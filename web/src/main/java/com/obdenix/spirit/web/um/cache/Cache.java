package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * A thread-safe generic data cache.
 *
 * <p>
 * The basic task of the class <tt>Cache&lt;D&gt;</tt> is to store and retrieve
 * data of type <tt>D</tt>, possibly providing more advanced operations
 * depending on particular implementation. This is thread-safe
 * non-synchronizable class with more possibilities for internal
 * synchronization. There is no requirement for implementations as to whether
 * the data is stored in memory only or uses some other medium. The basic
 * operations <tt>save</tt> and <tt>load</tt> should be atomic.
 * <p>
 * The cache always saves only its' last state. This is cache (not history)
 * implementation. Therefore <tt>save</tt> operation rewrites previous cache
 * data. Since consecutive <tt>save</tt> and <tt>load</tt> calls are not made
 * atomic, it is possible that the cache will be cleaned between them by another
 * thread. In such situation the <tt>load</tt> operation, called after
 * <tt>save</tt>, will throw the <tt>CacheMissException</tt>.
 * <p>
 * To support better synchronization for save/load operations, the Cache
 * interface extends the Synchronizable interface. Particular implementations
 * may or may use it for internal data synchronization. If so, the
 * implementation should also clearly state this fact. If no section of concrete
 * implementation does not claim otherwise, it should be treated as if the
 * synchronization of cache itself is not performed by its' methods.
 * <p>
 * The type <tt>D</tt> is not constrained in any way, but it is strongly
 * advisable to choose some simple, immutable type.
 * 
 */

public interface Cache<D> extends Synchronizable {
	/**
	 * Store data item in the cache
	 * 
	 * @param data
	 *            data item to be stored
	 * @throws IOException
	 *             if an error occurred during the storing process
	 */
	public void save(D data) throws IOException;

	/**
	 * Loads stored data item
	 * 
	 * @return stored data item
	 * @throws CacheMissException
	 *             if there is no data item in the cache
	 * @throws IOException
	 *             if an error occurred during the loading process
	 */
	public D load() throws CacheMissException, IOException;
}
