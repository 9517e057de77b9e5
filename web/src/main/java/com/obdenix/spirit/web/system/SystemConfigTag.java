/*
 * Implements a bodyless JSP tag that looks up one configuration record by system and key through
 * SystemConfigContext when the tag ends. It then either stores the record as a request attribute
 * named by var or writes the record's value into the page. If no record is found, it prints a
 * fixed notice instead, and write failures are printed rather than rethrown.
 */
package com.obdenix.spirit.web.system;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SystemConfigTag extends TagSupport {

    private String key;

    private String system;

    private String var;

    public String getVar() {
        return var;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public int doStartTag() throws JspException {
        // The body is never evaluated; all the work happens in doEndTag.
        return SKIP_BODY;
    }

    public void setVar(String var) {
        this.var = var;
    }

    @Override
    public int doEndTag() throws JspException {
        SystemConfigContext configAPI = SystemConfigContext.getInstance();
        ISystemConfig config = configAPI.getConfigItem(system, key);
        if (config != null) {
            try {
                if (var != null) {
                    HttpServletRequest request = (HttpServletRequest) pageContext
                            .getRequest();
                    // Stores the whole record, not just its value, and in request scope, so it is
                    // visible to later includes and forwards of the same request.
                    request.setAttribute(var, config);
                } else {
                    pageContext.getOut().write(config.getValue());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                pageContext.getOut().write("当前item项不存在");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return EVAL_PAGE;
    }
}
