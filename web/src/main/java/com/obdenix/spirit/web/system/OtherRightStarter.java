/*
 * Loads menu and operation rights published by other systems into SPRT_RIGHTCONFIG at startup. It
 * reads the classpath file spirit-webframework.xml. For each /settings/rights/right entry it
 * downloads the XML at url + "/" + file and upserts its operation rights, top-level menus and
 * their direct child menus, matching rows by Key. Each remote file is saved in its own template
 * executor call. A failure while fetching or saving one file is logged and the loop moves on to
 * the next entry.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.base.starter.IStarter;
import com.obdenix.spirit.web.right.IRightConfig;
import com.obdenix.spirit.web.right.RightConfigImpl;
import com.obdenix.spirit.web.right.RightType;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OtherRightStarter implements IStarter {
    private static final Logger LOGGER = Logger.getLogger(OtherRightStarter.class);
    public void start(Properties properties) throws Exception
    {
        LOGGER.info("start call OtherRightStarter");

        // Looked up through the thread context class loader, so the file must be visible to the
        // web application's loader.
        URL url=Thread.currentThread().getContextClassLoader().getResource("spirit-webframework.xml");

        // The file is read only when the URL maps to an existing file on disk. A resource packed
        // inside a jar gives a path that File cannot find, so nothing is loaded.
        if(url!=null && url.getFile()!=null &&  (new File(url.getFile())).exists())
        {
            // Non-validating reader, reused for both the local settings file and every remote
            // rights file.
            SAXReader reader = new SAXReader(false);
            // remote right files are read with this reader, so external entities stay off
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(new File(url.getFile()));

            // An empty list, for example a settings file with no rights section, makes start
            // return without doing anything.
            List<Element> configList =document.selectNodes("/settings/rights/right");

            if(!configList.isEmpty())
            {
                for(Element rightConfig:configList)
                {
                    // These reads sit outside the try block. An entry missing either attribute
                    // throws out of start and skips all later entries.
                    String fileName = rightConfig.attribute("file").getText();
                    String fileUrl = rightConfig.attribute("url").getText();

                    try {
                        // The address is built by plain joining: url "base" and file "a.xml" give
                        // "base/a.xml". A trailing slash in url therefore produces a double slash.
                        URLConnection uc = new URL(fileUrl +"/"+fileName).openConnection();
                        // 10 * 1000 ms, so the connection attempt is abandoned after 10 seconds.
                        uc.setConnectTimeout(10*1000);
                        uc.setDoOutput(true);

                        Document menuDocument = reader.read(uc.getInputStream());
                        Element root = menuDocument.getRootElement();

                        // Declared final so the anonymous executor below can use these values.
                        final String systemId = root.attribute("id").getText();
                        String systemName = root.attribute("name").getText();

                        LOGGER.info("Start read other rights["+systemId + "|"+ systemName+"]");

                        final List<Element>rightList = root.selectNodes("operation-rights/operation");

                        final List<Element> menuList = root.selectNodes("menu-rights/menu");

                        // All saves for this remote file run inside this one executor call. An
                        // exception here jumps to the catch below, and the next entry is still
                        // processed.
                        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
                            public void doInTransaction(IMetaDBContext iMetaDBContext) {
                                for(Element right:rightList)
                                {
                                    String key = right.attribute("key").getValue();
                                    String name = right.attribute("name").getValue();
                                    // A right that already exists keeps its stored type and system
                                    // id; only its value is replaced by the name from the remote
                                    // file.
                                    IRightConfig rc = (IRightConfig)iMetaDBContext.get("SPRT_RIGHTCONFIG","Key",key);
                                    if(rc==null)
                                    {
                                        rc = new RightConfigImpl();
                                        rc.setKey(key);
                                        rc.setSystemId(systemId);
                                        rc.setType(RightType.OPERATE_OTHER);     //operate other right
                                    }
                                    rc.setValue(name);
                                    rc.save();
                                }

                                // Reused for each menu and each of its child menus.
                                IRightConfig rc;
                                for(Element menu: menuList) {
                                    String key = menu.attribute("key").getValue();
                                    String name = menu.attribute("name").getValue();
                                    rc = (IRightConfig)iMetaDBContext.get("SPRT_RIGHTCONFIG", "Key", key);
                                    if(rc==null)
                                    {
                                        rc = new RightConfigImpl();
                                        rc.setKey(key);
                                        rc.setSystemId(systemId);
                                        rc.setType(RightType.MENU_OTHER);     //menu other right
                                    }
                                    rc.setValue(name);
                                    rc.save();
                                    LOGGER.debug("save RightConfig:"+rc.getKey());
                                    // Only direct child "menu" elements are read, so menus nested
                                    // three or more levels deep are never saved.
                                    List<Element>cMenuList = menu.selectNodes("menu");

                                    for(Element cMenu: cMenuList) {
                                        key = cMenu.attribute("key").getValue();
                                        name = cMenu.attribute("name").getValue();
                                        rc = (IRightConfig)iMetaDBContext.get("SPRT_RIGHTCONFIG", "Key", key);
                                        if (rc == null) {
                                            rc = new RightConfigImpl();
                                            rc.setKey(key);
                                            rc.setSystemId(systemId);
                                            rc.setType(RightType.MENU_OTHER);     //menu other right
                                        }
                                        rc.setValue(name);
                                        rc.save();
                                        LOGGER.debug("save RightConfig:"+rc.getKey());
                                    }
                                }
                            }
                        });
                    }
                    catch (Throwable e)
                    {
                        // Catching Throwable also covers errors such as a missing root attribute,
                        // so one bad remote file never stops startup.
                        LOGGER.error("read right config:" + fileName + "error", e);
                    }
                }
            }
        }
    }
}
