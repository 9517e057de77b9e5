// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.client;

import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgUpdater;

/**
 * Hands out the organisation finder and updater. The tree lives in the MetaDB database (tables
 * SPRT_ORGOBJECT / SPRT_ORGRELATION, created with the root unit "99999" on first use).
 */
public class OrgFactory {

	public static IOrgFinder getOrgFinder() {
		return new OrgFinderImpl();
	}

	public static IOrgUpdater getOrgUpdater() {
		return new OrgUpdaterImpl();
	}
}
