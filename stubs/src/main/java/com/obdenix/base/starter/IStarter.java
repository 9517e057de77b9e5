// Stand-in for the maker's base library (com.obdenix.base.starter): written from this project's callers.
package com.obdenix.base.starter;

import java.util.Properties;

/**
 * A task run once when the application starts.
 */
public interface IStarter {
	void start(Properties properties) throws Exception;
}
