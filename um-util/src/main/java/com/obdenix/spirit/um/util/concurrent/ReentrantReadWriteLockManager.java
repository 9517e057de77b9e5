/*
 * Hands out one ReentrantReadWriteLock per key through a concurrent map, for shared read holds and
 * exclusive write holds. Each acquire path locks a candidate lock and then publishes it with
 * putIfAbsent. If a different lock is already mapped, it unlocks the candidate and retries on that
 * one. Both unlock methods remove the key's entry only while the releasing thread holds the lock
 * exclusively, so the entry stays mapped while any read or write hold remains.
 */
package com.obdenix.spirit.um.util.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReentrantReadWriteLockManager<K> implements ReadWriteLockManager<K> {
	
	private class Monitor {
		
		public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		
		public final Map<String, ReentrantReadWriteLockManager<K>.WaitSet> waitSets = new HashMap<String, ReentrantReadWriteLockManager<K>.WaitSet>(); 
		
	}
	
	private class WaitSet {
		
		public int waitCount;
		
		public final Condition condition;
		
		public WaitSet(final Condition condition) {
			this.condition = condition;
		}
		
	}
	
	/**
	 * Maps each key that is currently held to its lock. The acquire methods add entries and
	 * readUnlock and writeUnlock remove them.
	 */
	private final ConcurrentHashMap<K, ReentrantReadWriteLock> locks = new ConcurrentHashMap<K, ReentrantReadWriteLock>(); 
	
	private final ConcurrentMap<K, ReentrantReadWriteLockManager<K>.Monitor> monitors = new ConcurrentHashMap<K, ReentrantReadWriteLockManager<K>.Monitor>();
	
	@Override
	public void readLock(final K key) {
		// The new lock is only a candidate and is discarded when the key already has a mapped
		// lock.
		internalReadLock(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public void readLockInterruptibly(final K key) throws InterruptedException {
		internalReadLockInterruptibly(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public boolean tryReadLock(final K key) {
		return internalTryReadLock(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public boolean tryReadLock(final K key, final long timeout) throws InterruptedException {
		return internalTryReadLock(key, timeout, new ReentrantReadWriteLock());
	}
	
	@Override
	public void readUnlock(final K key) {
		final ReentrantReadWriteLock lock = locks.get(key);
		lock.readLock().unlock();
		// Once the read hold is released, a successful write tryLock shows no other reader or
		// writer is left. It fails while this thread still holds reads. The entry is removed under
		// this exclusive hold, and only while it still maps to this lock; threads queued on the old
		// lock republish it or move on.
		if (lock.writeLock().tryLock()) {
			// A hold count of 1 means the tryLock just made was this thread's only write hold. If
			// the thread already held the write lock and then took a read, the count here is 2 and
			// the entry stays.
			if (lock.getWriteHoldCount() == 1) {
				locks.remove(key, lock);
			}
			lock.writeLock().unlock();
		}
	}	
	
	@Override
	public void writeLock(final K key) {
		internalWriteLock(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public void writeLockInterruptibly(final K key) throws InterruptedException {
		internalWriteLockInterruptibly(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public boolean tryWriteLock(final K key) {
		return internalTryWriteLock(key, new ReentrantReadWriteLock());
	}
	
	@Override
	public boolean tryWriteLock(final K key, final long timeout) throws InterruptedException {
		return internalTryWriteLock(key, timeout, new ReentrantReadWriteLock());
	}
	
	@Override
	public void writeUnlock(final K key) {
		final ReentrantReadWriteLock lock = locks.get(key);
		// The entry is dropped only on the outermost write release while this thread keeps no read
		// hold. For example, after writeLock then readLock, the read count is 1 and the entry
		// survives for readUnlock.
		if (lock.getWriteHoldCount() == 1 && lock.getReadHoldCount() == 0) {
			locks.remove(key);
		}
		lock.writeLock().unlock();
	}
	
	private void internalReadLock(final K key, final ReentrantReadWriteLock lock) {
		lock.readLock().lock();
		// Publishing after acquiring lets a key with no entry take this lock. A retry on a
		// still-mapped lock gets that same lock back from putIfAbsent and stops.
		final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
		if (oldLock != null && oldLock != lock) {
			// The candidate's read hold is dropped before retrying, so it is left unlocked and
			// unreferenced.
			lock.readLock().unlock();
			internalReadLock(key, oldLock);
		}
	}
	
	private void internalWriteLock(final K key, final ReentrantReadWriteLock lock) {
		lock.writeLock().lock();
		final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
		if (oldLock != null && oldLock != lock) {
			lock.writeLock().unlock();
			internalWriteLock(key, oldLock);
		}
	}
	
	private void internalReadLockInterruptibly(final K key, final ReentrantReadWriteLock lock) throws InterruptedException {
		lock.readLock().lockInterruptibly();
		final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);   
		if (oldLock != null && oldLock != lock) {   
			lock.readLock().unlock();   
			internalReadLockInterruptibly(key, oldLock);  
		}
	}
	
	private void internalWriteLockInterruptibly(final K key, final ReentrantReadWriteLock lock) throws InterruptedException {  
		lock.writeLock().lockInterruptibly();    
		final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);   
		if (oldLock != null && oldLock != lock) {   
			lock.writeLock().unlock();   
			internalWriteLockInterruptibly(key, oldLock);  
		}
	}
	
	private boolean internalTryReadLock(final K key, final ReentrantReadWriteLock lock) {
		// On failure the map is left untouched and false is returned at once.
		if (lock.readLock().tryLock()) {
			final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
			if (oldLock != null && oldLock != lock) {     
				lock.readLock().unlock();      
				return internalTryReadLock(key, oldLock);
			}
			return true;
		}
		return false;
	}
	
	private boolean internalTryWriteLock(final K key, final ReentrantReadWriteLock lock) {
		if (lock.writeLock().tryLock()) {
			final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
			if (oldLock != null && oldLock != lock) {     
				lock.writeLock().unlock();      
				return internalTryWriteLock(key, oldLock);
			}
			return true;
		}
		return false;
	}
	
	private boolean internalTryReadLock(final K key, final long timeout, final ReentrantReadWriteLock lock) throws InterruptedException {
		final long startTime = System.currentTimeMillis();
		if (lock.readLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
			final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
			if (oldLock != null && oldLock != lock) {     
				lock.readLock().unlock();
				final long elapsedTime = System.currentTimeMillis() - startTime;
				// The retry gets only the time left: a 300 ms timeout with 50 ms spent waits at
				// most 250 ms on the mapped lock.
				return internalTryReadLock(key, timeout - elapsedTime, oldLock);
			}
			return true;
		}
		return false;
	}
	
	private boolean internalTryWriteLock(final K key, final long timeout, final ReentrantReadWriteLock lock) throws InterruptedException {
		final long startTime = System.currentTimeMillis();
		// An exclusive hold is granted only once no other thread holds reads or the write lock.
		if (lock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
			final ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
			if (oldLock != null && oldLock != lock) {     
				lock.writeLock().unlock();
				final long elapsedTime = System.currentTimeMillis() - startTime;
				return internalTryWriteLock(key, timeout - elapsedTime, oldLock);
			}
			return true;
		}
		return false;
	}
	
}
