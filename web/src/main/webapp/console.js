// What the console's DWR interceptor calls back: stk.timeout() when no user is logged in,
// stk.login() when the logged-in user changed.
var stk = {
  timeout: function () { window.location.href = CONTEXT_PATH + '/logout.jsp'; },
  login: function () { window.location.href = CONTEXT_PATH + '/login.jsp'; }
};
