/*
 * Abstract handler base for the deprecated package that stores the injected logger and config
 * Properties for subclasses to read and leaves handle() to them.
 */
package com.obdenix.ds.core.service;

import com.obdenix.base.metadb.support.AbstractMetaDBContextSupport;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 集成MetaDB功能的IServiceHandler实现.
 */
@Deprecated
public abstract class AbstractServiceHandler extends AbstractMetaDBContextSupport implements IServiceHandler {

    protected Logger logger;
    protected Properties params;

    /**
     * Declared final, so subclasses cannot replace how the logger is stored.
     */
    public final void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setParams(Properties params) {
        this.params = params;
    }

}
