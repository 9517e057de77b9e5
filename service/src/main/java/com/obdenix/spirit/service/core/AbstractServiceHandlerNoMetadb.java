/*
 * Handler base without MetaDB support that stores the injected logger and config Properties for
 * subclasses, leaving handle() abstract.
 */
package com.obdenix.spirit.service.core;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Service响应抽象实现类
 * 
 */
public abstract class AbstractServiceHandlerNoMetadb implements IServiceHandler
{
  /**
   * 日志对象
   */
  protected Logger logger;
  /**
   * 参数容器
   */
  protected Properties params;

  public final void setLogger(Logger logger)
  {
    this.logger = logger;
  }

  public void setParams(Properties params)
  {
    this.params = params;
  }
}
