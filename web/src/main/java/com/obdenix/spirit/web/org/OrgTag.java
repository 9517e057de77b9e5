/*
 * JSP body tag holding var and orgId attributes; at start it only calls
 * SystemDictContext.getInstance() and asks the container to buffer the body.
 */
package com.obdenix.spirit.web.org;

import com.obdenix.spirit.web.system.SystemDictContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class OrgTag extends BodyTagSupport {
    private String var;
    private String orgId;

    // 标签开始
    public int doStartTag() throws JspException {
        // The returned instance is not kept.
        SystemDictContext.getInstance();
        return EVAL_BODY_BUFFERED;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
