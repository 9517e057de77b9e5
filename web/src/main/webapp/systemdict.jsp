<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List,com.obdenix.spirit.web.system.ISystemDictionary" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%@ taglib prefix="spirit" uri="/spirit-tags" %>
<% String keyNo = request.getParameter("keyNo"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>数据字典</title></head><body>
<spirit:systemdict var="parents" type="parent"/>
<h3>分类</h3><ul>
<% for (ISystemDictionary d : (List<ISystemDictionary>) pageContext.getAttribute("parents")) { %>
  <li><a href="?keyNo=<%= d.getKeyno() %>"><%= HtmlUtils.htmlEscape(d.getItem()) %>(<%= d.getKeyno() %>)</a></li>
<% } %></ul>
<% if (keyNo != null) { %>
<spirit:systemdict var="children" type="child" keyNo="<%= keyNo %>"/>
<h3>词汇</h3><ul>
<% for (ISystemDictionary d : (List<ISystemDictionary>) pageContext.getAttribute("children")) { %>
  <li><%= HtmlUtils.htmlEscape(d.getKeyvalue()) %> = <%= HtmlUtils.htmlEscape(d.getItem()) %></li>
<% } %></ul>
<% } %>
</body></html>
