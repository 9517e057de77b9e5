// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.core;

/**
 * An employee of the organisation tree, linked to a UM user id.
 */
public interface IEmployee extends IOrgObject {

	String getUserId();
}
