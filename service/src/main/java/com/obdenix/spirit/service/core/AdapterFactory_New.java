/*
 * Lazily created singleton that loads the adapter configuration file once into a
 * type-to-implementation map and hands that map out.
 */
package com.obdenix.spirit.service.core;

import com.obdenix.spirit.service.core.utils.XmlUtils_New;

import java.util.Map;

public class AdapterFactory_New
{
  private static AdapterFactory_New instance;
  //<type, implement>
  private Map<String, String> adapterDocument;

  private AdapterFactory_New()
  {
    try
    {
      adapterDocument = XmlUtils_New.loadXml("spirit_service_adapter_config.xml");
    }
    catch (Exception e)
    {
      // Any load failure becomes an unchecked exception, so getInstance fails and instance stays
      // null; the next getInstance call tries the load again.
      throw new RuntimeException("获取spirit_service_adapter_config.xml失败", e);
    }
  }

  /**
   * Synchronised so that two threads cannot both see null and load the configuration twice.
   */
  public synchronized static AdapterFactory_New getInstance()
  {
    if(instance == null)
      instance = new AdapterFactory_New();
    return instance;
  }

  /**
   * @return the adapterDocument
   */
  public Map<String, String> getAdapterDocument()
  {
    // Returns the stored map itself, so every caller shares the same object.
    return adapterDocument;
  }

}
