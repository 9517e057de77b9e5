/*
 * Hands out the UserDatabase support object from one shared factory configured by an XML resource
 * on the classpath.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.support.MetaDBContextSupportFactory;
import com.obdenix.spirit.um.server.UserDatabase;

public class UserDatabaseFactory {
    private static MetaDBContextSupportFactory factory = new MetaDBContextSupportFactory();

    static {
        // Registered when the class loads, so the configuration is in place before any
        // getUserDatabase call.
        factory.registConfigFile("com/obdenix/spirit/um/server/userdb/contextsupport.um.xml");
    }

    public static UserDatabase getUserDatabase() {
        return (UserDatabase) factory.getContextSupport(UserDatabase.class);
    }
}
