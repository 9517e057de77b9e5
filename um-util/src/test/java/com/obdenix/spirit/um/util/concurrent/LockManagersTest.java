/*
 * Tests the keyed lock managers. The test thread and one executor thread each take locks by key
 * and check how the other side sees them. The tests cover reentrancy, exclusion per key, named
 * conditions for wait and notify, sharing of read locks against write locks, and a timed stress
 * run of readers and writers. They also check that a key's entry leaves the manager's table once
 * no thread holds it or waits on it. The read-write tests reach the private locks map by
 * reflection, so renaming that field breaks them.
 */
package com.obdenix.spirit.um.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class LockManagersTest {
	/** One other thread, so the locks it takes stay held between calls. */
	private final ExecutorService other = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		other.shutdownNow();
	}

	/**
	 * Waits at most five seconds, so a deadlocked call fails the test with a TimeoutException
	 * instead of hanging it; exceptions thrown by call come back wrapped in an ExecutionException.
	 */
	private <T> T inOther(Callable<T> call) throws Exception {
		return other.submit(call).get(5, TimeUnit.SECONDS);
	}

	/**
	 * Passes only if unlock throws IllegalMonitorStateException; the AssertionError from fail is
	 * not caught here, so it still fails the test.
	 */
	private static void assertIllegalMonitorState(Runnable unlock) {
		try {
			unlock.run();
			fail("expected IllegalMonitorStateException");
		} catch (IllegalMonitorStateException expected) {
			// the caller does not hold the key
		}
	}

	@Test
	public void keyedLockIsReentrantExclusivePerKeyAndDroppedWhenFree() throws Exception {
		final ReentrantLockManager<String> locks = new ReentrantLockManager<String>();
		// Two lock calls by the same thread nest, so the hold count is 2 and two unlocks are
		// needed to free the key.
		locks.lock("a");
		locks.lock("a");
		assertEquals(2, locks.getHoldCount("a"));
		// The other thread fails both the immediate attempt and the 50 ms timed attempt, because
		// "a" is held here.
		assertFalse(inOther(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return locks.tryLock("a") || locks.tryLock("a", 50);
			}
		}));
		// Another key is independent: the other thread gets "b" at once and releases it so the key
		// is not left held on that thread.
		assertTrue(inOther(new Callable<Boolean>() {
			public Boolean call() {
				boolean locked = locks.tryLock("b");
				locks.unlock("b");
				return locked;
			}
		}));
		// An unlock by a thread that does not hold the key must throw instead of releasing the
		// owner's hold.
		inOther(new Callable<Object>() {
			public Object call() {
				assertIllegalMonitorState(new Runnable() {
					public void run() {
						locks.unlock("a");
					}
				});
				return null;
			}
		});
		// Only "a" is left in the table, because "b" was dropped once it was freed.
		assertEquals(1, locks.size());
		locks.unlock("a");
		// After the first unlock the hold count is 1, so the key is still locked; only the second
		// unlock frees it and removes its entry.
		assertTrue(locks.isLocked("a"));
		locks.unlock("a");
		assertFalse(locks.isLocked("a"));
		assertEquals(0, locks.size());
		// A key with no entry also rejects unlock.
		assertIllegalMonitorState(new Runnable() {
			public void run() {
				locks.unlock("a");
			}
		});
	}

	@Test
	public void waitIsWokenOnlyByNotifyOfItsCondition() throws Exception {
		final ReentrantLockManager<String> locks = new ReentrantLockManager<String>();
		final boolean[] woken = new boolean[1];
		Thread waiter = new Thread() {
			public void run() {
				locks.lock("k");
				try {
					locks.wait("k", "ready");
					woken[0] = true;
				} catch (InterruptedException e) {
					// test ends
				} finally {
					locks.unlock("k");
				}
			}
		};
		waiter.start();
		// Polls until the waiter is parked inside wait, which releases "k", so the main thread can
		// take the key next.
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		locks.lock("k");
		// A notify on another condition name of the same key must not wake the waiter.
		locks.notify("k", "other");
		locks.unlock("k");
		assertEquals("kept while a thread waits", 1, locks.size());
		// Gives a wrong wakeup 100 ms to show before the flag is checked.
		Thread.sleep(100);
		assertFalse(woken[0]);
		locks.lock("k");
		// notifyAll on "ready" wakes the waiter, which takes the key again, sets the flag and
		// unlocks; after that no thread holds or waits on "k", so the table is empty.
		locks.notifyAll("k", "ready");
		locks.unlock("k");
		waiter.join(5000);
		assertTrue(woken[0]);
		assertEquals(0, locks.size());

		locks.lock("k");
		// With no notifier, a timed wait returns false after 20 ms.
		assertFalse(locks.wait("k", "ready", 20));
		locks.unlock("k");
		// As with Object.notify, notifying without holding the key throws
		// IllegalMonitorStateException.
		assertIllegalMonitorState(new Runnable() {
			public void run() {
				locks.notify("k", "ready");
			}
		});
	}

	@Test
	public void readersShareWriterExcludesAndEntriesAreDropped() throws Exception {
		final ReentrantReadWriteLockManager<String> locks = new ReentrantReadWriteLockManager<String>();
		Field field = ReentrantReadWriteLockManager.class.getDeclaredField("locks");
		field.setAccessible(true);
		Map<?, ?> entries = (Map<?, ?>) field.get(locks);

		// While this thread holds a read lock, the other thread can take a read lock too but
		// cannot take the write lock.
		locks.readLock("u");
		assertTrue(inOther(new Callable<Boolean>() {
			public Boolean call() {
				boolean shared = locks.tryReadLock("u");
				locks.readUnlock("u");
				return shared && !locks.tryWriteLock("u");
			}
		}));
		assertEquals(1, entries.size());
		locks.readUnlock("u");
		assertTrue(entries.isEmpty());

		// The single executor thread keeps the write lock after the callable returns, so "u" stays
		// write-locked for the checks below.
		assertTrue(inOther(new Callable<Boolean>() {
			public Boolean call() {
				return locks.tryWriteLock("u");
			}
		}));
		// This thread can neither read within 20 ms nor write while the other thread writes.
		assertFalse(locks.tryReadLock("u", 20) || locks.tryWriteLock("u"));
		assertIllegalMonitorState(new Runnable() {
			public void run() {
				locks.writeUnlock("u");
			}
		});
		// Only the owning thread can release the write lock; once it does, the entry is gone.
		inOther(new Callable<Object>() {
			public Object call() {
				locks.writeUnlock("u");
				return null;
			}
		});
		assertTrue(entries.isEmpty());
		// The thread holding the write lock may also take a read lock; after the write unlock, the
		// read hold alone keeps the entry.
		locks.writeLock("u");
		locks.readLock("u");
		locks.writeUnlock("u");
		assertEquals("a read hold keeps the entry", 1, entries.size());
		locks.readUnlock("u");
		assertTrue(entries.isEmpty());
	}

	@Test
	public void readersReleasingTogetherLeaveOneWriterAtATime() throws Exception {
		final ReentrantReadWriteLockManager<String> locks = new ReentrantReadWriteLockManager<String>();
		final AtomicInteger writers = new AtomicInteger();
		final AtomicInteger failures = new AtomicInteger();
		// Runs for about 300 ms of wall time.
		final long end = System.currentTimeMillis() + 300;
		Thread[] threads = new Thread[6];
		for (int i = 0; i < threads.length; i++) {
			// Even indices read and odd ones write, so three threads of each kind.
			final boolean reader = i % 2 == 0;
			threads[i] = new Thread() {
				public void run() {
					try {
						while (System.currentTimeMillis() < end) {
							if (reader) {
								locks.readLock("k");
								locks.readUnlock("k");
							} else {
								locks.writeLock("k");
								// writers counts threads inside the write section; a count above
								// one means two writers were in it at once.
								if (writers.incrementAndGet() > 1) {
									failures.incrementAndGet();
								}
								writers.decrementAndGet();
								locks.writeUnlock("k");
							}
						}
					} catch (RuntimeException e) {
						failures.incrementAndGet();
					}
				}
			};
			// Daemon threads, so a thread stuck on the key does not keep the JVM alive after the
			// test fails.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse("a thread is stuck on the key", thread.isAlive());
		}
		assertEquals("two writers at once, or an unlock of a lock not held", 0, failures.get());
	}
}
