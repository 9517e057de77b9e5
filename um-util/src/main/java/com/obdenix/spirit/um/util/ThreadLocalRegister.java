/*
 * Keeps a per-thread map of named attributes. The first use of any method on a thread creates that
 * thread's empty map. destroy drops the map, and a later call on the same thread starts again with
 * a new empty one.
 */
package com.obdenix.spirit.um.util;

import java.util.HashMap;
import java.util.Set;

public final class ThreadLocalRegister {

	private ThreadLocalRegister() {
		
	}

	/**
	 * initialValue supplies a new HashMap on a thread's first get(), so none of the accessors ever
	 * sees null.
	 */
	private final static ThreadLocal<HashMap<String, Object>> threadLocal = new ThreadLocal<HashMap<String, Object>>() {

		@Override
		protected HashMap<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
		
	};

	public static void init() {
		threadLocal.get();
	}

	public static Object getAttribute(String name) {
		return threadLocal.get().get(name);
	}

	public static Set<String> getAttributeNames() {
		// Returns the live key view of the calling thread's map, so later set or remove calls on
		// this thread show through it.
		return threadLocal.get().keySet();
	}

	public static void removeAttribute(String name) {
		threadLocal.get().remove(name);
	}

	public static void setAttribute(String name, Object value) {
		threadLocal.get().put(name, value);
	}

	public static void destroy() {
		// threadLocal 原理是 Thread 跟踪值, 随着 Thread 死亡, 值会 脏, 更有内存泄露风险
		threadLocal.remove();
	}
	
}
