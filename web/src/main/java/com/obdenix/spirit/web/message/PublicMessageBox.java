/*
 * Keeps each user's inbox in step with the broadcast messages and renders it for a table control.
 * getResult first copies into a private-message record, linked by publicMsgId, every public
 * message that is active today and has no copy for this user yet. It then reads the user's
 * undeleted copies back as case-insensitive row maps with truncated, escaped HTML titles.
 * getNewPrivateMsg repeats the same matching but only counts the missing copies, and
 * callCheckBoxPlugin deletes the selected rows and lowers the session counter msgCount.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

public class PublicMessageBox implements ITableAware, ICheckBoxPluginAware{

	private static final Logger LOGGER = Logger.getLogger(PublicMessageBox.class);

	@SuppressWarnings("unchecked")
	@Override
	public Object getResult(Map<String, String> map,
			HttpServletRequest request) throws Exception {
		// curUser is stored as the addressee and used in every query; curUserName is only copied
		// into the reciver field of new copies.
		String addressee = map.get("curUser");

		String reciver = map.get("curUserName");

		List<Map> result = new ArrayList<Map>();

		boolean notCopied = true;

		List<IPublicMessage> publicMessages = getPublicMsg();
		
		// Deleted copies are included here so that a message the user already removed still counts
		// as copied and is not created again.
		List<IPrivateMessage> privateMessages = getPrivateMessages(addressee, true);

		Iterator<IPublicMessage> pubIterator = publicMessages.iterator();
		if (null != privateMessages && privateMessages.size() > 0) {
			while (pubIterator.hasNext()) {
				IPublicMessage publicMessage = pubIterator.next();
				notCopied = true;
				int pubObjId = publicMessage.getId();
				// A public message counts as copied when any copy's publicMsgId equals its id.
				for (int i = 0; i < privateMessages.size(); i++) {
					IPrivateMessage privateMessage = privateMessages.get(i);
					int pubMsgId = privateMessage.getPublicMsgId();
					if (pubObjId == pubMsgId) {
						notCopied = false;
						break;
					}
				}

				if (notCopied) {
					savePrivateMessage(publicMessage, addressee, reciver);
				}
			}

		} else {
			while (pubIterator.hasNext()) {
				IPublicMessage publicMessage = pubIterator.next();
				savePrivateMessage(publicMessage, addressee, reciver);
			}
		}

		// Re-read after the copies are saved so the new ones appear; false limits the rows to
		// those whose addresseedel is false.
		privateMessages = getPrivateMessages(addressee, false);
		
		

		if (privateMessages != null) {
			Iterator<IPrivateMessage> iterator = privateMessages.iterator();
			while (iterator.hasNext()) {
				IPrivateMessage privateMessage = iterator.next();
				//这里需要一个不区分大小写的Map，不然后面获取数据是会报错
				Map msgMap = new CaseInsensitiveMap();
				String title = privateMessage.getTitle();
				String realtitle = "";
				String senderinfo = "";
				// A null or empty title falls back to the content for display, and realtitle then
				// stays empty so the caller can tell a real title from the fallback.
				if( title == null ){
					title  = privateMessage.getContent();
				}else{
					if(title.equals("")){
						title  = privateMessage.getContent();
					}else{
						realtitle = privateMessage.getTitle();
					}
				}
				// Truncation runs before escaping, so the 40-character limit counts raw text and
				// no entity is cut; a 50-character title becomes its first 40 characters plus
				// "...", 43 in all.
				if (title.length() > 40) {
					title = title.substring(0, 40) + "...";
				}

				title = HtmlUtils.htmlEscape(title);
				boolean readFlag = privateMessage.getReadflag();
				// Unread rows are bold and carry the resetReadflag click handler; read rows only
				// get the padding.
				if (!readFlag) {
					title = "<span name='publicMsg' " + "style='font-weight:bold;padding-left:5px;' "
							+ "onclick='resetReadflag(this)'>" + title + "</span>";
				} else {
					title = "<span name='publicMsg' " + "style='padding-left:5px;'>" +
							title + "</span>";
				}
				
				// senderinfo reads as name<addresser> with the angle brackets written as HTML
				// entities, or just <addresser> when sender is null or empty; String.valueOf turns
				// a null addresser into the text null.
				if (privateMessage.getSender() == null || privateMessage.getSender().equals("")) {
					senderinfo = "&lt;"+HtmlUtils.htmlEscape(String.valueOf(privateMessage.getAddresser()))+"&gt;";
				} else {
					senderinfo = HtmlUtils.htmlEscape(privateMessage.getSender())+"&lt;"+HtmlUtils.htmlEscape(String.valueOf(privateMessage.getAddresser()))+"&gt;";
				}
				
				
				msgMap.put("objid", privateMessage.getId());
				msgMap.put("title", title);
				msgMap.put("content", privateMessage.getContent());
				msgMap.put("realtitle", realtitle);
				msgMap.put("addresser", privateMessage.getAddresser());
				msgMap.put("sender", privateMessage.getSender());
				msgMap.put("senderinfo", senderinfo);
				msgMap.put("releasedate", privateMessage.getReleasedate());

				result.add(msgMap);
			}

		}

		return result;
	}

	@Override
	public String setDefaultOrderBy(Map<String, String> map,
			HttpServletRequest request) throws Exception {
		return null;
	}

	/**
	 * Returns the messages whose start and end dates bracket today, then appends the open-ended
	 * ones from getPublicMessage. If the range query fails, the failure is logged and the list
	 * holds only the open-ended messages.
	 */
	public List<IPublicMessage> getPublicMsg() {
		MetaDBTemplate template = new MetaDBTemplate();
		List<IPublicMessage> publicMessages = new ArrayList<IPublicMessage>();
		List<IPublicMessage> publicMessageList = getPublicMessage();
		Map paramMap = new HashMap<String,Object>();
        // Truncating to midnight keeps a message visible through its last day: an enddate parsed
        // from yyyy-MM-dd is also midnight, so it equals curDate on that day.
        paramMap.put("curDate",DateUtils.truncate(new Date(), Calendar.DATE));
        try{
        	publicMessages = template.query("SPRT_PUBMESSAGE"
        			,"startdate<=:curDate and enddate>=:curDate", paramMap);
        }catch(Exception e){
        	LOGGER.debug("查询公共信失败",e);
        	e.printStackTrace();
        }
        publicMessages.addAll(publicMessageList);
		return publicMessages;
	}
	
	public List<IPublicMessage> getPublicMessage() {
		MetaDBTemplate template = new MetaDBTemplate();
		List<IPublicMessage> publicMessages = new ArrayList<IPublicMessage>();
		Map map = new HashMap<String,Object>();
		// Unlike getPublicMsg, this compares against the current time, and only rows with a null
		// enddate qualify.
		map.put("curDate", new Date());
		try{
			publicMessages = template.query("SPRT_PUBMESSAGE", "startdate<=:curDate and enddate is null", map);
		}catch(Exception e){
			LOGGER.debug("查询公共信息失败",e);
			e.printStackTrace();
		}
		return publicMessages;
	}

	/**
	 * With includeDeleted true there is no addresseedel condition; with false the query adds
	 * addresseedel=false. Failures are rethrown as RuntimeException, so callers stop instead of
	 * going on with an empty list.
	 */
	public List<IPrivateMessage>  getPrivateMessages(String addressee, boolean includeDeleted) {
		MetaDBTemplate template = new MetaDBTemplate();
		List<IPrivateMessage>  privateMessages = new ArrayList<IPrivateMessage>();
		Map map = new HashMap<String,Object>();
		 map.put("reciver", addressee);
		 map.put("type", "public");
		 map.put("reciverdel",includeDeleted);
		 try{
			 if(includeDeleted){
				 privateMessages = template.query("SPRT_PRIMESSAGE",
						 "addressee=:reciver and messagetype=:type",map);
			 }else{
				 privateMessages = template.query("SPRT_PRIMESSAGE",
						 "addressee=:reciver and messagetype=:type and addresseedel=:reciverdel",map);
			 }
		 }catch(Exception e){
			 LOGGER.debug("查询私信失败");
			 throw new RuntimeException("查询私信失败", e);
		 }
		return privateMessages;
	}

	/**
	 * Uses the same matching as getResult but saves nothing. Example: active messages with ids 1,
	 * 2 and 3 and copies linked to 1 and 2 give a count of 1; with no copies the count is all
	 * three.
	 */
	public int getNewPrivateMsg(String addressee) {
		boolean notCopied = true;
		int count = 0 ;
		List<IPublicMessage> publicMessages = getPublicMsg();
		List<IPrivateMessage> privateMessages = getPrivateMessages(addressee, true);

		Iterator<IPublicMessage> pubIterator = publicMessages.iterator();
		if (null != privateMessages && privateMessages.size() > 0) {
			while (pubIterator.hasNext()) {
				notCopied = true;
				IPublicMessage publicMessage = pubIterator.next();
				int pubObjId = publicMessage.getId();
				for (int i = 0; i < privateMessages.size(); i++) {
					IPrivateMessage privateMessage = privateMessages.get(i);
					int pubMsgId = privateMessage.getPublicMsgId();
					if (pubObjId == pubMsgId) {
						notCopied = false;
						break;
					}
				}
				if (notCopied) {
					count++;
				}

			}

		} else {

			count=publicMessages.size();
		}
		return count;
	}
	
	
	
	/**
	 * Builds an unread copy with both deletion flags false and type public, then saves it inside
	 * callExecutor. Failures are logged and swallowed, so the next listing finds no copy and tries
	 * again.
	 */
	public void savePrivateMessage(IPublicMessage publicMessage, String addressee, String reciver) {
		try {
			MetaDBTemplate template = new MetaDBTemplate();
			final IPrivateMessage privateMessage = (IPrivateMessage)template.createNewMetaObject("SPRT_PRIMESSAGE");
			privateMessage.setContent(publicMessage.getContent());
			privateMessage.setReadflag(false);
			privateMessage.setReleasedate(publicMessage.getReleastdate());
			privateMessage.setMessagetype("public");
			privateMessage.setAddresser(publicMessage.getAddresser());
			privateMessage.setAddressee(addressee);
			privateMessage.setTitle(publicMessage.getTitle());
			privateMessage.setAddresseedel(false);
			privateMessage.setAddresserdel(false);
			privateMessage.setSender(publicMessage.getSender());
			privateMessage.setReciver(reciver);
			privateMessage.setPublicMsgId(publicMessage.getId());
			template.callExecutor(new IMetaDBTemplateExecutor(){

				@Override
				public void doInTransaction(IMetaDBContext context) {
					privateMessage.save();
				}
				
			});
		} catch (Exception e) {
			LOGGER.debug("保存公共信到私信失败");
			e.printStackTrace();
		}
	}
	
	
	@Override
	public Object callCheckBoxPlugin(List<Map> data, Map param, HttpServletRequest request)
			throws Exception {
		// msgCount is kept in the session as a string and lowered by the number of selected rows,
		// e.g. "5" with two rows becomes "3"; it is left alone when absent.
		String msgCount = (String)request.getSession().getAttribute("msgCount");
		int dataSize = data.size();
		if(msgCount!=null){
			int curSize = Integer.valueOf(msgCount) - dataSize;
			request.getSession().setAttribute("msgCount",String.valueOf(curSize));
		}
		
		Iterator<Map> iterator = data.iterator();
		while(iterator.hasNext()){
			Map<String,String> map = iterator.next();
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric objid,
			// which ends the loop with the earlier rows already deleted.
			String objId = map.get("objid");
			deleteMessage(Integer.valueOf(objId));
			
		}
		return "删除成功";
	}
	
	/**
	 * A copy is shared by sender and recipient. While addresserdel is false, only addresseedel is
	 * set and the row stays, which also stops getResult from copying the message again; otherwise
	 * the row is removed. load runs outside the try, so its failures are not wrapped.
	 */
	public void deleteMessage(int msgId){
		MetaDBTemplate template = new MetaDBTemplate();
		final IPrivateMessage privateMessage = (IPrivateMessage) template.load("SPRT_PRIMESSAGE", msgId);
		try{
			boolean addresserDeleted = privateMessage.getAddresserdel();
			if(!addresserDeleted){
				privateMessage.setAddresseedel(true);
				template.callExecutor(new IMetaDBTemplateExecutor() {
					
					@Override
					public void doInTransaction(IMetaDBContext context) {
						privateMessage.save();
						
					}
				});
			}else{
				template.callExecutor(new IMetaDBTemplateExecutor() {
					
					@Override
					public void doInTransaction(IMetaDBContext context) {
						privateMessage.delete();
						
					}
				});
			}
		}catch(Exception e){
			LOGGER.debug("删除用户的公共信息失败",e);
			throw new RuntimeException("删除用户的公共信息失败", e);
		}
	}
	
}
