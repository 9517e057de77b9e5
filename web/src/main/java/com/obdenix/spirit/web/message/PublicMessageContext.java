/*
 * Manages broadcast messages from the sending side. sendPublicMsg checks the form fields, parses
 * the dates and stores a new public message, and getResult lists every public message as table
 * rows. callCheckBoxPlugin deletes the selected messages. Each deletion first settles the inbox
 * copies made from that message, flagging the sender side or removing rows the recipient already
 * deleted, and only then removes the public record.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * 
 * 
 * 公共信的管理
 *
 */

public class PublicMessageContext implements ITableAware ,ICheckBoxPluginAware{
	private static final Logger LOGGER = Logger.getLogger(PublicMessageContext.class);
	/**
	 * 发送公共信；开始时间为空返回"0"，内容为空返回"1"
	 */
	public static String sendPublicMsg(Map<String,String> paramMap,HttpServletRequest request) throws Exception{
		String title = paramMap.get("messageTitle");
		String startTime = paramMap.get("startTime");
		String endTime = paramMap.get("endTime");
		String content = paramMap.get("msgContent");
		String addresser = paramMap.get("curUser");
		String sender = paramMap.get("curUserName");
		// Start time is checked before content, so a form missing both returns "0".
		if(startTime==null||startTime.equals("")){
			return "0";
		}
		
		if(content==null||content.equals("")){
			return "1";
		}
		String result = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing sits outside the try, so a malformed date propagates as a ParseException rather
		// than a failure message. An empty end time leaves enddate null, which the inbox treats as
		// open-ended.
		Date startDate = format.parse(startTime);
		Date endDate = null;
		if(endTime!=null&&!endTime.equals("")){
			endDate = format.parse(endTime);
			
		}
		// This send time is the release date that inbox copies carry.
		Date releaseDate = new Date();
		if(content!=null&&!content.equals("")){
			try{
				MetaDBTemplate template = new MetaDBTemplate();
				final IPublicMessage publicMessage 
					= (IPublicMessage)template.createNewMetaObject("SPRT_PUBMESSAGE");
				publicMessage.setAddresser(addresser);
				publicMessage.setSender(sender);
				publicMessage.setContent(content);
				publicMessage.setEnddate(endDate);
				publicMessage.setStartdate(startDate);
				publicMessage.setTitle(title);
				publicMessage.setReleastdate(releaseDate);
				
				template.callExecutor(new IMetaDBTemplateExecutor() {
					
					@Override
					public void doInTransaction(IMetaDBContext context) {

						publicMessage.save();
					}
				});
				result = "发送成功";
			}catch(Exception e){
				e.printStackTrace();
				result = "发送失败";
			}
			
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getResult(Map<String, String> map,
			HttpServletRequest request) throws Exception {
		List<Map> result = new ArrayList<Map>();
		
		List<IPublicMessage> publicMessageList = getPublicMessage();
		if(publicMessageList!=null){
			Iterator<IPublicMessage> iterator = publicMessageList.iterator();
			while(iterator.hasNext()){
				IPublicMessage publicMessage = iterator.next();
				//这里也是不区分大小写的Map
				Map msgMap = new CaseInsensitiveMap();
				String title = publicMessage.getTitle();
				String realTitle = "";
				String endDate = "";
				if(title==null){
					title = publicMessage.getContent();
				}else{
					if(title.equals("")){
						title = publicMessage.getContent();
					}else{
						realTitle = publicMessage.getTitle();
					}
				}
				// Titles here are cut at 50 raw characters before escaping, against 40 in the
				// inbox.
				if(title.length()>50){
					title = title.substring(0,50)+"...";
				}
				
				title = "<span style='padding-left:5px;'>"+HtmlUtils.htmlEscape(title)+"</span>";
						
				Date date = publicMessage.getEnddate();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// A null enddate is shown as a fixed label. startdate and releasedate go into the
				// row as Date objects, while enddate is a formatted yyyy-MM-dd string.
				if(date==null){
					endDate = "不限";
				}else{
					endDate = format.format(date);
				}
				msgMap.put("objid", publicMessage.getId());
				msgMap.put("title",title);
				msgMap.put("realtitle", realTitle);
				msgMap.put("addresser", publicMessage.getAddresser());
				msgMap.put("sender", publicMessage.getSender());
				msgMap.put("content", publicMessage.getContent());
				msgMap.put("releasedate", publicMessage.getReleastdate());
				msgMap.put("startdate", publicMessage.getStartdate());
				msgMap.put("enddate", endDate);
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
	 * 
	 * 查询所有的公共信息
	 * @return
	 */
	private List<IPublicMessage> getPublicMessage(){
		// Lists every public message whatever its dates; a failed query is printed and yields an
		// empty list.
		MetaDBTemplate template = new MetaDBTemplate();
		List<IPublicMessage> publicMessageList = new ArrayList<IPublicMessage>();
		Map paramMap = new HashMap<String, Object>();
		try {
			 publicMessageList = template
					.query("SPRT_PUBMESSAGE", "1=1", paramMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicMessageList;
	}
	
	/**
	 * 删除公共信息
	 * 
	 * 删除公共信息之前首先要删掉收信箱的公共信息
	 * @param objId
	 */
	
	private void deletePublicMessage(int objId){
		MetaDBTemplate template = new MetaDBTemplate();
		// deletePrivatePubMsg rethrows its failures, so a problem with the copies stops the public
		// record from being deleted.
		deletePrivatePubMsg(objId);
		final IPublicMessage publicMessage = (IPublicMessage) template.load("SPRT_PUBMESSAGE", objId);
		try {
			template.callExecutor(new IMetaDBTemplateExecutor() {
				
				@Override
				public void doInTransaction(IMetaDBContext context) {
					publicMessage.delete();
				}
			});
		} catch (Exception e) {
			LOGGER.debug("删除公共信失败",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 删除收信箱的公共信
	 */
	private void deletePrivatePubMsg(int objId){
		MetaDBTemplate template = new MetaDBTemplate();
		Map paramMap = new HashMap<String,Object>();
		paramMap.put("msgId", objId);
		try{
			List<IPrivateMessage> privateMessages 
				= template.query("SPRT_PRIMESSAGE", "publicMsgId=:msgId", paramMap); 
			
			Iterator<IPrivateMessage> iterator = privateMessages.iterator();
			while(iterator.hasNext()){
				final IPrivateMessage privateMessage = iterator.next();
				// Mirror of the inbox delete: if the recipient has not deleted its copy, only
				// addresserdel is set and the row stays; otherwise the row is removed. Each change
				// runs in its own callExecutor call, so rows handled before a failure stay
				// changed.
				boolean addresseeDeleted = privateMessage.getAddresseedel();
				if(!addresseeDeleted){
					privateMessage.setAddresserdel(true);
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
				
			}

		}catch(Exception e){
			LOGGER.debug("删除信箱中的公共信失败",e);
			throw new RuntimeException("删除信箱中的公共信失败", e);
		}
	}

	@Override
	public Object callCheckBoxPlugin(List<Map> data, Map param,
			HttpServletRequest request) throws Exception {
		Iterator<Map> iterator = data.iterator();
		while(iterator.hasNext()){
			Map<String,String> map = iterator.next();
			String objId = map.get("objid");
			// new Integer throws NumberFormatException for a missing or non-numeric objid, leaving
			// the earlier rows already deleted.
			deletePublicMessage(new Integer(objId));
			
		}
		return "删除成功";
	}

}
