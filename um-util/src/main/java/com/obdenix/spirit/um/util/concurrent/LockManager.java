package com.obdenix.spirit.um.util.concurrent;

/**
 * Locks looked up by key value, each with named conditions to wait on and signal.
 */
public interface LockManager<K> {
	
	/**
	 * < P >获取阻塞锁</P >
	 * @param key
	 */
	void lock(final K key);
	
	/**
	 * < P >获取可中断阻塞锁</P >
	 * @param key
	 */
	void lockInterruptibly(final K key) throws InterruptedException;
	
	/**
	 * < P >获取非阻塞锁</P >
	 * @param key
	 * @return
	 */
	boolean tryLock(final K key);
	
	/**
	 * < P >获取可中断锁</P >
	 * @param key
	 * @param timeout 
	 * @return
	 */
	boolean tryLock(final K key, final long timeout) throws InterruptedException;
	
	/**
	 * < P >解锁</P >
	 * @param key
	 */
	void unlock(final K key);
	
	void wait(final K key, final String condition) throws InterruptedException;
	
	/**
	 * Timed form of wait; the result reports whether a signal came before the timeout.
	 */
	boolean wait(final K key, final String condition, final long timeout) throws InterruptedException;
	
	void notify(final K key, final String condition);
	
	void notifyAll(final K key, final String condition);
	
}
