/*
 * Hands out one ReentrantLock per key, plus named condition queues, through a shared concurrent
 * map. A key's Monitor is published when it is first locked. It is removed by the holder on its
 * last release, once no thread is waiting on any of its conditions. Every lock path locks a
 * candidate monitor first and then checks that it is still the one mapped for the key, moving to
 * the mapped one if not. wait, notify and notifyAll need the caller to already hold the key's
 * lock.
 */
package com.obdenix.spirit.um.util.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReentrantLockManager<K> implements LockManager<K> {
	
	/**
	 * waitSets is a plain HashMap because every read or change of it happens while the thread
	 * holds this monitor's lock.
	 */
	private class Monitor {
		
		public final ReentrantLock lock = new ReentrantLock();
		
		public final Map<String, ReentrantLockManager<K>.WaitSet> waitSets = new HashMap<String, ReentrantLockManager<K>.WaitSet>(); 
		
	}
	
	private class WaitSet {
		
		/**
		 * Counts the threads currently inside await, so the wait set can be dropped when the last
		 * one leaves.
		 */
		public int waitCount;
		
		public final Condition condition;
		
		public WaitSet(final Condition condition) {
			this.condition = condition;
		}
		
	}
	
	/**
	 * Only a thread holding a monitor's lock removes it, so a monitor stays mapped for as long as
	 * any thread holds it; monitors.get in the other methods therefore finds the caller's own
	 * lock.
	 */
	private final ConcurrentMap<K, ReentrantLockManager<K>.Monitor> monitors = new ConcurrentHashMap<K, ReentrantLockManager<K>.Monitor>();
	
	@Override
	public void lock(final K key) {
		// A new candidate Monitor is built on every call and is thrown away if another is already
		// mapped for the key.
		internalLock(key, new Monitor());
	}
	
	@Override
	public void lockInterruptibly(final K key) throws InterruptedException {
		internalLockInterruptibly(key, new Monitor());  
	}
	
	@Override
	public boolean tryLock(final K key) {
		return internalTryLock(key, new Monitor());
	}
	
	@Override
	public boolean tryLock(final K key, long timeout) throws InterruptedException {
		return internalTryLock(key, timeout, new Monitor());
	}
	
	@Override
	public void unlock(final K key) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null && monitor.lock.isHeldByCurrentThread()) {
			// The entry goes only on the outermost release with no waiters: with a hold count of 2
			// after nested lock calls it stays. Removing it before unlock keeps the removal under
			// the exclusive hold.
			if (monitor.lock.getHoldCount() == 1 && monitor.waitSets.isEmpty()) {
				monitors.remove(key);
			}
			monitor.lock.unlock();
		} else {
			throw new IllegalMonitorStateException();
		}
	}
	
	@Override
	public void wait(final K key, final String condition) throws InterruptedException {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null && monitor.lock.isHeldByCurrentThread()) {
			ReentrantLockManager<K>.WaitSet waitSet = monitor.waitSets.get(condition);
			if (waitSet == null) {
				waitSet = new ReentrantLockManager<K>.WaitSet(monitor.lock.newCondition());
				monitor.waitSets.put(condition, waitSet);
			}
			waitSet.waitCount++;
			try {
				// await releases the lock fully and takes it back before returning, even when
				// interrupted, so the finally block changes waitSets under the lock.
				waitSet.condition.await();
			} finally {
			waitSet.waitCount--;
				if (waitSet.waitCount == 0) {
					monitor.waitSets.remove(condition);
				}
			}
		} else {
			throw new IllegalMonitorStateException();
		}
	}
	
	@Override
	public boolean wait(final K key, final String condition, final long timeout) throws InterruptedException {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null && monitor.lock.isHeldByCurrentThread()) {
			ReentrantLockManager<K>.WaitSet waitSet = monitor.waitSets.get(condition);
			if (waitSet == null) {
				waitSet = new ReentrantLockManager<K>.WaitSet(monitor.lock.newCondition());
				monitor.waitSets.put(condition, waitSet);
			}
			waitSet.waitCount++;
			try {
				// Returns false once the millisecond timeout passes without a signal, true if
				// woken earlier.
				return waitSet.condition.await(timeout, TimeUnit.MILLISECONDS);
			} finally {
				waitSet.waitCount--;
				if(waitSet.waitCount == 0) {
					monitor.waitSets.remove(condition);
				}
			}
		} else {
			throw new IllegalMonitorStateException();
		}
	}

	@Override
	public void notify(final K key, final String condition) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null && monitor.lock.isHeldByCurrentThread()) {
			final ReentrantLockManager<K>.WaitSet waitSet = monitor.waitSets.get(condition);
			// With no wait set, no thread is waiting under that name, and the signal has no
			// effect.
			if (waitSet != null) {
				waitSet.condition.signal();
			}
		} else {
			throw new IllegalMonitorStateException();
		}
	}
	
	@Override
	public void notifyAll(final K key, final String condition) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null && monitor.lock.isHeldByCurrentThread()) {
			final ReentrantLockManager<K>.WaitSet waitSet = monitor.waitSets.get(condition);
			if (waitSet != null) {
				waitSet.condition.signalAll();
			}
		} else {
			throw new IllegalMonitorStateException();
		}
	}
	
	public int size() {
		return monitors.size();
	}
	
	public boolean isLocked(final K key) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		return monitor != null && monitor.lock.isLocked();
	}
	
	public boolean isHeldByCurrentThread(final K key) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		return monitor != null && monitor.lock.isHeldByCurrentThread();
	}
	
	public int getHoldCount(final K key) {
		final ReentrantLockManager<K>.Monitor monitor = monitors.get(key);
		if (monitor != null) {
			return monitor.lock.getHoldCount();
		}
		// No mapped monitor means no thread holds the key, so the count is 0.
		return 0;
	}
	
	private void internalLock(final K key, final ReentrantLockManager<K>.Monitor monitor) {  
		monitor.lock.lock();
		// Publishing after locking means a key with no entry gets this monitor. If another monitor
		// is mapped, this one is unlocked and the call retries on that one. On the retry
		// putIfAbsent returns that same monitor, which ends the recursion.
		final ReentrantLockManager<K>.Monitor oldMonitor = monitors.putIfAbsent(key, monitor);   
		if (oldMonitor != null && oldMonitor != monitor) {
			monitor.lock.unlock();
			internalLock(key, oldMonitor);
		}
	}
	
	private void internalLockInterruptibly(final K key, final ReentrantLockManager<K>.Monitor monitor)throws InterruptedException {  
		monitor.lock.lockInterruptibly();    
		final ReentrantLockManager<K>.Monitor oldMonitor = monitors.putIfAbsent(key, monitor);   
		if (oldMonitor != null && oldMonitor != monitor) {   
			monitor.lock.unlock();   
			internalLockInterruptibly(key, oldMonitor);  
		}
	}
	
	private boolean internalTryLock(final K key, final ReentrantLockManager<K>.Monitor monitor) {
		if (monitor.lock.tryLock()) {
			final ReentrantLockManager<K>.Monitor oldMonitor = monitors.putIfAbsent(key, monitor);
			if (oldMonitor != null && oldMonitor != monitor) {     
				monitor.lock.unlock();      
				return internalTryLock(key, oldMonitor);
			}
			return true;
		}
		return false;
	}
	
	private boolean internalTryLock(final K key, final long timeout, final ReentrantLockManager<K>.Monitor monitor) throws InterruptedException {
		final long startTime = System.currentTimeMillis();
		if (monitor.lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
			final ReentrantLockManager<K>.Monitor oldMonitor = monitors.putIfAbsent(key, monitor);
			if (oldMonitor != null && oldMonitor != monitor) {     
				monitor.lock.unlock();
				final long elapsedTime = System.currentTimeMillis() - startTime;
				// The retry gets only the time left: with a timeout of 500 ms and 120 ms spent, it
				// waits up to 380 ms on the mapped monitor.
				return internalTryLock(key, timeout - elapsedTime, oldMonitor);
			}
			return true;
		}
		return false;
	}
	
}
