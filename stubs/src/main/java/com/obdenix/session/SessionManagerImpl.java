// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * In-memory session manager. A new session may stay idle for 1800 seconds; expired sessions are
 * invalidated by a sweep every 60 seconds and as soon as they are looked up.
 */
public class SessionManagerImpl implements SessionManager {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, SessionImpl> sessions = new ConcurrentHashMap<String, SessionImpl>();

	private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();

	private static final int MAX_INACTIVE_INTERVAL = 1800;

	public SessionManagerImpl(Properties config) {
		ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "session_sweeper");
				t.setDaemon(true);
				return t;
			}
		});
		sweeper.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				sweep();
			}
		}, 60, 60, TimeUnit.SECONDS);
	}

	public Session createSession() {
		String id;
		do {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			id = sb.toString().toUpperCase();
		} while (sessions.containsKey(id));
		SessionImpl session = new SessionImpl(id, MAX_INACTIVE_INTERVAL);
		sessions.put(id, session);
		SessionEvent event = new SessionEvent(session);
		for (SessionListener listener : listeners) {
			listener.sessionCreated(event);
		}
		return session;
	}

	public Session getSession(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		SessionImpl session = sessions.get(sessionId);
		if (session == null || !session.isValid()) {
			return null;
		}
		return session;
	}

	public void addListener(SessionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Invalidates every expired session (isValid does it).
	 */
	void sweep() {
		for (SessionImpl session : new ArrayList<SessionImpl>(sessions.values())) {
			session.isValid();
		}
	}

	private class SessionImpl implements Session {
		private final String id;
		private final long creationTime;
		private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		private volatile long lastAccessedTime;
		private volatile long thisAccessedTime;
		private volatile int maxInactiveInterval;
		private int accessCount;
		/** false once invalidation started; attributes stay readable while listeners run. */
		private volatile boolean valid = true;
		private volatile boolean expiring;

		SessionImpl(String id, int maxInactiveInterval) {
			this.id = id;
			this.creationTime = System.currentTimeMillis();
			this.lastAccessedTime = creationTime;
			this.thisAccessedTime = creationTime;
			this.maxInactiveInterval = maxInactiveInterval;
		}

		public String getId() {
			return id;
		}

		public boolean isValid() {
			if (!valid) {
				return false;
			}
			boolean expired;
			synchronized (this) {
				expired = accessCount == 0 && maxInactiveInterval > 0
						&& System.currentTimeMillis() - thisAccessedTime >= maxInactiveInterval * 1000L;
			}
			if (expired) {
				invalidate();
				return false;
			}
			return true;
		}

		public void invalidate() {
			synchronized (this) {
				if (!valid) {
					return;
				}
				valid = false;
				expiring = true;
			}
			sessions.remove(id);
			try {
				SessionEvent event = new SessionEvent(this);
				for (SessionListener listener : listeners) {
					listener.sessionDestroyed(event);
				}
			} finally {
				expiring = false;
				attributes.clear();
			}
		}

		private void check() throws SessionException {
			if (!valid && !expiring) {
				throw new SessionException("Session " + id + " is invalid");
			}
		}

		public Object getAttribute(String name) throws SessionException {
			check();
			return attributes.get(name);
		}

		public void setAttribute(String name, Object value) throws SessionException {
			check();
			if (value == null) {
				attributes.remove(name);
			} else {
				attributes.put(name, value);
			}
		}

		public void beginAccess() throws SessionException {
			if (!isValid()) {
				throw new SessionException("Session " + id + " is invalid");
			}
			synchronized (this) {
				accessCount++;
				thisAccessedTime = System.currentTimeMillis();
			}
		}

		public void endAccess() throws SessionException {
			check();
			synchronized (this) {
				if (accessCount > 0) {
					accessCount--;
				}
				lastAccessedTime = thisAccessedTime;
				thisAccessedTime = System.currentTimeMillis();
			}
		}

		public long getCreationTime() throws SessionException {
			check();
			return creationTime;
		}

		public long getLastAccessedTime() throws SessionException {
			check();
			return lastAccessedTime;
		}

		public long getThisAccessedTime() throws SessionException {
			check();
			return thisAccessedTime;
		}

		public int getMaxInactiveInterval() throws SessionException {
			check();
			return maxInactiveInterval;
		}

		public void setMaxInactiveInterval(int interval) throws SessionException {
			check();
			maxInactiveInterval = interval;
		}
	}
}
