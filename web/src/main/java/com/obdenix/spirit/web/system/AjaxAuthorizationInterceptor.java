/*
 * Guards each batch of DWR remote calls with a login check before the batch runs. Calls to
 * "__System" and "UserInfoAPI" skip the check, because the check is what they would be needed to
 * pass. For the remaining calls it needs four things: a session container with user info, a
 * logged-on UserInfoAPI, a UM session, and a UM user name equal to the container's user name. When
 * the check fails it pushes a browser script and marks only the checked calls as failed, then
 * always hands the whole batch to DefaultRemoter.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.um.client.UserSession;
import com.obdenix.spirit.web.um.UserInfoAPI;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.directwebremoting.ScriptBuffer;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.extend.Call;
import org.directwebremoting.extend.Calls;
import org.directwebremoting.extend.Replies;
import org.directwebremoting.impl.DefaultRemoter;
import org.directwebremoting.proxy.dwr.Util;

public class AjaxAuthorizationInterceptor extends DefaultRemoter {
	
	public static final Logger LOG = Logger.getLogger(AjaxAuthorizationInterceptor.class);
    public Replies execute(Calls calls){
    	
    	HttpSession session = WebContextFactory.get().getSession(); 
    	ISessionContainer sc= SessionContainer.getInstance(session);
		UMClient umClient = UMFactory.getUMClient();
		UserSession umSession = umClient.getSession();
		boolean needCheck=true;
		List<Call> checkedCalls=new ArrayList<Call>();
		if(calls!=null){
			for(Call call : calls){
				String scriptName=call.getScriptName();
				// Calls to these two scripts are never checked, so they still run when the user
				// has no session.
				if(!"__System".equals(scriptName) && !"UserInfoAPI".equals(scriptName)){
					checkedCalls.add(call);
					LOG.debug(call.getScriptName()+","+call.getParameters());
				}
			}
			// If every call is exempt, the check is skipped. A null batch leaves needCheck true,
			// so an empty session still triggers the timeout script.
			needCheck=!checkedCalls.isEmpty();
		}
		UserInfoAPI api=new UserInfoAPI();
		boolean allowed=true;
		
		if (needCheck){
			// Any one missing piece counts as a timed-out session and pushes "stk.timeout();"
			// rather than a login prompt.
			if(sc==null || sc.getUserInfo()==null || api.isLogon()==false || umSession==null){
				logOut();
				allowed=false;
			}
		else if(sc!=null && sc.getUserInfo()!=null && umSession!=null){
			String userId=sc.getUserInfo().getUsername();
			String umUserId=null;
			try {
				umUserId=umClient.getUserName(umSession.getUserId());
			} catch (Exception e) {
				// umUserId stays null, which forces a new login below
			}
			// needCheck is always true here. A null umUserId, such as after a lookup exception,
			// never equals userId, so it always asks for a new login.
			if(needCheck && !userId.equals(umUserId)){
				
				login();
				allowed=false;
			}
			}
		}
		if(!allowed){
			// the checked calls are answered with this error instead of being run
			for(Call call : checkedCalls){
				call.setMarshallFailure(new SecurityException("请重新登录"));
			}
		}
		
	
    	
    	// The parent runs every call; exempt calls and, when allowed, checked calls execute
    	// normally.
    	return super.execute(calls);
    }
    /**
     * Queues the script on the current page's script session, so it reaches only the browser that
     * made the request.
     */
    private void logOut(){
    	WebContext wct = WebContextFactory.get();
        Util utilThis = new Util(wct.getScriptSession());
        utilThis.addScript(new ScriptBuffer("stk.timeout();"));
    	
    }
    private void login(){
    	WebContext wct = WebContextFactory.get();
        Util utilThis = new Util(wct.getScriptSession());
        utilThis.addScript(new ScriptBuffer("stk.login();"));
    }

}
