/*
 * Applies the same login check to Struts 2 actions as the DWR interceptor applies to remote calls.
 * Instead of running the action, it returns the result name "logout" when session data is missing
 * and "login" when the UM user name differs from the session's user.
 */
package com.obdenix.spirit.web.system;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.um.client.UserSession;
import com.obdenix.spirit.web.um.UserInfoAPI;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

public class AuthorizationInterceptor extends AbstractInterceptor {

	public String intercept(ActionInvocation ai) throws Exception {

		HttpServletRequest request = ServletActionContext.getRequest();
		ISessionContainer sc= SessionContainer.getInstance(request);
		UMClient umClient = UMFactory.getUMClient();
		UserSession umSession = umClient.getSession();
		UserInfoAPI api=new UserInfoAPI();
		
		if(sc==null || sc.getUserInfo()==null || api.isLogon()==false || umSession==null){
			return "logout";
		}
		
		// This always holds here, because the first test already returned when any of these was
		// null.
		if(sc!=null && sc.getUserInfo()!=null && umSession!=null){
			String userId=sc.getUserInfo().getUsername();
			// Unlike the Ajax interceptor, an exception from getUserName propagates out of
			// intercept. A null result falls through to "login".
			String umUserId=umClient.getUserName(umSession.getUserId());
			if(!userId.equals(umUserId)){
				return "login";
			}
		}
		return ai.invoke();
	}
}
