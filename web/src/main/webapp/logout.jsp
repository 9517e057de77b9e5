<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>未登录</title></head>
<body>
<p>未登录或登录已超时。</p>
<p><a href="<%= request.getContextPath() %>/login.jsp">重新登录</a></p>
</body>
</html>
