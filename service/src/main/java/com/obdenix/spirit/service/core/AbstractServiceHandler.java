/*
 * Abstract handler base that adds MetaDB context support. It keeps the logger and the config
 * Properties injected by setters for subclasses to use, and leaves handle() to them.
 */
package com.obdenix.spirit.service.core;

import com.obdenix.base.metadb.support.AbstractMetaDBContextSupport;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 集成MetaDB功能的IServiceHandler实现.
 */
public abstract class AbstractServiceHandler extends AbstractMetaDBContextSupport implements IServiceHandler
{

  /**
   * 日志，用于输出运行时状态
   */
  @Deprecated
  protected Logger logger;
  /**
   * service配置参数，service初始化时注入，允许子类使用
   */
  protected Properties params;

  /**
   * Declared final, so subclasses cannot change how the logger is stored.
   */
  public final void setLogger(Logger logger)
  {
    this.logger = logger;
  }

  @Deprecated
  public Logger getLogger()
  {
    return logger;
  }

  public void setParams(Properties params)
  {
    this.params = params;
  }

}
