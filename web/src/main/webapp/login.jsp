<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>登录</title>
<script>var CONTEXT_PATH = '<%= ctx %>';</script>
<script src="<%= ctx %>/console.js"></script>
<script src="<%= ctx %>/dwr/engine.js"></script>
<script src="<%= ctx %>/dwr/interface/UserInfoAPI.js"></script>
<script>
function enter() {
  window.location.href = CONTEXT_PATH + '/getSystemConfig.action';
}
window.onload = function () {
  UserInfoAPI.canAutoLogin(function (can) {
    if (can) { UserInfoAPI.loadUmSessionToSession(enter); }
  });
};
function logon() {
  var f = document.getElementById('logonForm');
  UserInfoAPI.logonCheck(f.userName.value, f.password.value, f.keep.checked ? 24 : 0, function (msg) {
    if (msg === '') {
      UserInfoAPI.syncInLocal(f.userName.value, 'DEFAULT', enter);
    } else {
      document.getElementById('msg').textContent = msg;
    }
  });
  return false;
}
</script>
</head>
<body>
<h3>登录</h3>
<form id="logonForm" onsubmit="return logon();">
  <label>用户名 <input name="userName"></label>
  <label>密码 <input name="password" type="password"></label>
  <label><input name="keep" type="checkbox">保持登录</label>
  <button type="submit">登录</button>
</form>
<p id="msg"></p>
</body>
</html>
