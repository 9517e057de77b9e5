// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

import java.util.EventObject;

/**
 * Tells a listener which session was created or destroyed.
 */
public class SessionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SessionEvent(Session session) {
		super(session);
	}

	public Session getSession() {
		return (Session) getSource();
	}
}
