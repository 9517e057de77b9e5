// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

import java.util.EventListener;

/**
 * Told of every session a manager creates and destroys (invalidation or expiry).
 */
public interface SessionListener extends EventListener {

	void sessionCreated(SessionEvent sessionEvent);

	/**
	 * Called while the session's attributes can still be read.
	 */
	void sessionDestroyed(SessionEvent sessionEvent);
}
