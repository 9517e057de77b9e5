/*
 * Creates one shared OrgContext lazily on the first getInstance call; getOrg fetches the
 * organization finder, reads its root unit and returns null.
 */
package com.obdenix.spirit.web.org;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;

import java.util.List;

public class OrgContext {
    private static OrgContext instance;
    private OrgContext() {}
    public static OrgContext getInstance() {
        if(null == instance)
            instance = new OrgContext();
        return instance;
    }

    public List getOrg() {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        finder.getRoot();
        return null;
    }
}
