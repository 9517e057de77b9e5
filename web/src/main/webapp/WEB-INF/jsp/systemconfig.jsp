<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List,java.util.Map,com.obdenix.spirit.web.system.ISystemConfig" %>
<%@ page import="com.obdenix.spirit.web.system.SessionContainer,com.obdenix.spirit.web.message.PublicMessageBox" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%@ taglib prefix="spirit" uri="/spirit-tags" %>
<%
    String ctx = request.getContextPath();
    Map configMap = (Map) request.getAttribute("configMap");
    List<ISystemConfig> headerItems = (List<ISystemConfig>) configMap.get("headerItem");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>系统配置</title></head>
<body>
<h3>系统配置（<%= HtmlUtils.htmlEscape((String) request.getAttribute("systemCode")) %>）</h3>
<p>用户同步：<spirit:systemconfig system="DEFAULT" key="USERSYSN_ALLOW"/></p>
<spirit:systemconfig system="DEFAULT" key="USERSYSN_CYCLE" var="cycle"/>
<p>同步周期：<%= HtmlUtils.htmlEscape(((ISystemConfig) request.getAttribute("cycle")).getValue()) %></p>
<%
    String msgUser = SessionContainer.getInstance(request).getUserInfo().getUserid();
    int msgCount = new PublicMessageBox().getNewPrivateMsg(msgUser);
    session.setAttribute("msgCount", String.valueOf(msgCount));
%>
<p>新公共信：<%= msgCount %></p>
<form method="post" action="<%= ctx %>/modifySystemConfig.action">
<% for (ISystemConfig header : headerItems) { %>
  <fieldset><legend><%= HtmlUtils.htmlEscape(header.getItem()) %></legend>
  <% for (ISystemConfig cls : (List<ISystemConfig>) configMap.get(header.getKey())) { %>
    <h4><%= HtmlUtils.htmlEscape(cls.getItem()) %></h4>
    <% for (ISystemConfig item : (List<ISystemConfig>) configMap.get(cls.getKey())) { %>
      <p><label><%= HtmlUtils.htmlEscape(item.getItem()) %>
      <% if (Boolean.TRUE.equals(item.getCanmodify())) { %>
        <input type="hidden" name="classID" value="<%= item.getId() %>">
        <input name="configValue" value="<%= HtmlUtils.htmlEscape(item.getValue() == null ? "" : item.getValue()) %>">
      <% } else { %>
        <%= HtmlUtils.htmlEscape(item.getValue() == null ? "" : item.getValue()) %>
      <% } %>
      </label> <small><%= HtmlUtils.htmlEscape(item.getDesciption() == null ? "" : item.getDesciption()) %></small></p>
    <% } %>
  <% } %>
  </fieldset>
<% } %>
  <button type="submit">保存</button>
</form>
</body>
</html>
