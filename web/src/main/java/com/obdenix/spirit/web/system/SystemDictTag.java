/*
 * Implements a JSP tag that, when it ends, puts a list of dictionary rows into page scope under
 * var, choosing the rows by type and keyNo.
 */
package com.obdenix.spirit.web.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SystemDictTag extends BodyTagSupport {
    private String var;

    private String keyNo;

    /**
     * Defaults to child; the comparisons below lower-case it, so Parent and PARENT also match.
     */
    private String type = "child";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getKeyNo() {
        return keyNo;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    public int doEndTag() throws JspException {
        List result = new ArrayList();
        SystemDictContext context = SystemDictContext.getInstance();
        // With type child and a keyNo, the result is that catalog's entries without the catalog
        // row; a keyNo that is not numeric throws NumberFormatException.
        if (type.toLowerCase().equals("child") && keyNo != null) {
            result = context.getDictInfoByNo(new Integer(keyNo));
        } else if (type.toLowerCase().equals("parent") && keyNo != null) {
            List<ISystemDictionary> list = context.getDictInfoByNo(new Integer(keyNo));
            if (list != null) {
                Iterator<ISystemDictionary> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ISystemDictionary dictionary = iterator.next();
                    if (dictionary.getKeyvalue().equals("#")) {
                        // Each matching row replaces the result, so the last one wins.
                        result = context.getChildClassByNo(dictionary.getKeyno());
                    }
                }
            }
        } else if (type.toLowerCase().equals("parent")) {
            // Type parent without a keyNo yields every catalog row; any other combination leaves
            // the result as an empty list.
            result = context.getParentClass();
        }

        // Under the JSP API, a null var makes setAttribute throw NullPointerException.
        pageContext.setAttribute(var, result);
        return EVAL_PAGE;
    }

}
