// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

/**
 * An in-memory session: id, attributes, access times and a maximum inactive interval.
 * Every method but getId, isValid and invalidate throws SessionException once the session is no
 * longer valid.
 */
public interface Session {

	String getId();

	/**
	 * @return false once the session was invalidated, or when it has been idle (no access in
	 * progress) for longer than its maximum inactive interval; an expired session is invalidated.
	 */
	boolean isValid();

	void invalidate();

	Object getAttribute(String name) throws SessionException;

	void setAttribute(String name, Object value) throws SessionException;

	/**
	 * Starts an access: the session cannot expire until the matching endAccess.
	 */
	void beginAccess() throws SessionException;

	void endAccess() throws SessionException;

	long getCreationTime() throws SessionException;

	/**
	 * @return start time of the last finished access (the creation time before any).
	 */
	long getLastAccessedTime() throws SessionException;

	/**
	 * @return start time of the current (or last) access.
	 */
	long getThisAccessedTime() throws SessionException;

	/**
	 * @return seconds; zero or negative means the session never expires.
	 */
	int getMaxInactiveInterval() throws SessionException;

	void setMaxInactiveInterval(int interval) throws SessionException;
}
