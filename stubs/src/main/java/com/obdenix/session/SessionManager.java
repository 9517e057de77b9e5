// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

/**
 * Creates sessions and finds them by id.
 */
public interface SessionManager {

	Session createSession();

	/**
	 * @return the session with this id, or null when there is none (never created, invalidated or
	 * expired).
	 */
	Session getSession(String sessionId);

	void addListener(SessionListener listener);
}
