package com.obdenix.spirit.um.util.concurrent;

/**
 * Read and write locks looked up by key; each lock call pairs with the matching unlock on the same
 * key.
 */
public interface ReadWriteLockManager<K> {

	/**
	 * < P >读阻塞锁</P >
	 * @param key
	 */
	void readLock(final K key);

	/**
	 * < P >读可中断阻塞锁</P >
	 * @param key
	 */
	void readLockInterruptibly(final K key) throws InterruptedException;

	/**
	 * < P >读非阻塞锁</P >
	 * @param key
	 */
	boolean tryReadLock(final K key);

	/**
	 * < P >读可中断锁</P >
	 * @param key
	 * @param timeout
	 */
	boolean tryReadLock(final K key, final long timeout) throws InterruptedException;

	/**
	 * < P >读解锁</P >
	 * @param key
	 */
	void readUnlock(final K key);

	/**
	 * < P >写阻塞锁</P >
	 * @param key
	 */
	void writeLock(final K key);

	/**
	 * < P >写可中断阻塞锁</P >
	 * @param key
	 */
	void writeLockInterruptibly(final K key) throws InterruptedException;

	/**
	 * < P >写非阻塞锁</P >
	 * @param key
	 */
	boolean tryWriteLock(final K key);

	/**
	 * < P >写可中断锁</P >
	 * @param key
	 */
	boolean tryWriteLock(final K key, final long timeout) throws InterruptedException;

	/**
	 * < P >写解锁</P >
	 * @param key
	 */
	void writeUnlock(final K key);

}
