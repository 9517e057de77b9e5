package com.obdenix.spirit.web.um.cache;

import java.util.concurrent.locks.Lock;

/**
 * Provides locks for synchronization of the reading and writing operations.
 * Cache type objects, implementing this interface, should not perform
 * synchronized operations unless otherwise stated. Implementing classes should
 * perform only simple unsynchronized operations with internal data, avoiding
 * loading or saving any data from external medium or performing more complex
 * tasks without using the locks.
 * 
 */

public interface Synchronizable {
	/**
	 * Gets the lock, which should be used when performing read operations. It is
	 * up to the implementation which operations will be regarded as read, there
	 * are generally methods which depend only on the internal data and do not
	 * compute or alter the data in any way.
	 * 
	 * @return The shared lock
	 */
	public Lock getReadLock();

	/**
	 * Gets the lock, which should be used when performing write operations. It is
	 * up to the implementation which operations will be regarded as write, there
	 * are generally methods which compute, load or alter the data in any way.
	 * 
	 * @return The exclusive lock
	 */
	public Lock getWriteLock();
}
