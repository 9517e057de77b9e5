/*
 * Maintains right definitions and grants on the server by turning each operation into one of the
 * "sprtright_02" to "sprtright_08" requests, sent through CallServiceUtil. Replies come back as
 * immutable inner value objects. List results come from iterating the response, one IParamObject
 * per row, which is either parsed into a grant or read for its object key. Objects are identified
 * either by key or by the string StringSerializableUtils makes of them. getMatchedRightAuths adds
 * a local step: it asks the org finder whether a granting org's expression reaches the target org.
 * The class holds no fields, so instances are interchangeable.
 */
package com.obdenix.spirit.right.client;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.ds.core.service.IParamObject;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceRequest;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.IRightAuthInfo;
import com.obdenix.spirit.right.core.IRightDefineInfo;
import com.obdenix.spirit.right.core.IRightType;
import com.obdenix.spirit.right.core.IRightUpdater;
import com.obdenix.spirit.right.core.RightException;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 权限更新器的客户端实现类。
 */
public class RightUpdaterImpl implements IRightUpdater {

	@Override
	public boolean hasRightDefine(String rightDefine) {
		// False means either that the definition is absent or that the lookup call failed, because
		// getRightDefineInfoInternal turns any RightException into null.
		return getRightDefineInfoInternal(rightDefine) != null;
	}

	@Override
	public boolean hasRightDefine(IMetaObject metaObject) {
		// As in the checker, a meta object's definition key is its entity name.
		return getRightDefineInfoInternal(metaObject.getEntityName()) != null;
	}

	@Override
	public IRightDefineInfo getRightDefineInfo(String rightDefineKey) {
		return getRightDefineInfoInternal(rightDefineKey);
	}

	@Override
	public IRightDefineInfo getRightDefineInfo(IEntity entity) {
		return getRightDefineInfoInternal(entity.getEntityName());
	}

	@Override
	public IRightDefineInfo createRightDefine(String rightDefineKey,
			String rightDefineName, AuthType rightAuthType,
			String filterString) {
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_02");
		request.addParam("rightdefinekey", rightDefineKey);
		request.addParam("rightdefinename", rightDefineName);
		// The auth type is sent as its enum item value, which getRightDefineInfoInternal later
		// reads back with getInteger and maps to AuthType again.
		request.addParam("rightauthtype", rightAuthType.getEnumItemValue());
		request.addParam("filterstring", filterString);
		CallServiceUtil.callService(request);
		// The returned info is built from the arguments, not from the response. The call only has
		// to succeed; otherwise the RightClientException propagates and nothing is returned.
		return new RightDefineInfoImpl(rightDefineKey, rightDefineName, rightAuthType, filterString);
	}

	@Override
	public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey) {
		// A null object makes getRightAuthInfosInternal send "objectstr" as null.
		return getRightAuthInfosInternal(rightDefineKey, null);
	}

	@Override
	public List<IRightAuthInfo> getRightAuthInfos(IMetaObject metaObject) {
		return getRightAuthInfosInternal(metaObject.getEntityName(), metaObject);
	}

	@Override
	public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey,
			Object object) {
		return getRightAuthInfosInternal(rightDefineKey, object);
	}

	@Override
	public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey,
			String objectKey) {
		// Same service as getRightAuthInfosInternal, but the object is given by key under
		// "objectkey" instead of as a serialized string.
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_04");
		request.addParam("rightdefinekey", rightDefineKey);
		request.addParam("objectkey", objectKey);
		IServiceResponse response = CallServiceUtil.callService(request);
		List<IRightAuthInfo> rightAuthInfos = new LinkedList<IRightAuthInfo>(); 
		// The response is iterated one row at a time, each row an IParamObject holding one grant.
		while(response.hasNext()){
			IParamObject paramObject = (IParamObject) response.next();
			rightAuthInfos.add(parseRightAuthInfo(paramObject));
		}
		return rightAuthInfos;
	}

	@Override
	public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey,
			String orgObjectId, String objectKey) {
		// The org's own grants on the object, with or without an expression.
		List<IRightAuthInfo> rightAuthInfos = new LinkedList<IRightAuthInfo>();
		for(IRightAuthInfo rightAuthInfo : getRightAuthInfos(rightDefineKey, objectKey)){
			// Only the grants made by this exact org id are kept; expressions are not evaluated
			// here, unlike in getMatchedRightAuths.
			if(rightAuthInfo.getAuthOrgObjectId().equals(orgObjectId)){
				rightAuthInfos.add(rightAuthInfo);
			}
		}
		return rightAuthInfos;
	}

	@Override
	public List<IRightAuthInfo> getMatchedRightAuths(String rightDefineKey,
			String orgObjectId, String objectKey, IRightType rightType) {
		// Grants of other orgs whose expression reaches this org, or passes it on the way (a
		// leading part of the expression reaches it): a sub-unit sees the grant its parent unit
		// made with "down(level=all):down(orgtype='employee')".
		List<IRightAuthInfo> rightAuthInfos = new LinkedList<IRightAuthInfo>();
		IOrgFinder finder = OrgFactory.getOrgFinder();
		IOrgObject target = finder.getOrgObject(orgObjectId);
		// An unknown target org gives an empty list before any remote grant lookup is made.
		if(target == null){
			return rightAuthInfos;
		}
		for(IRightAuthInfo rightAuthInfo : getRightAuthInfos(rightDefineKey, objectKey)){
			String expression = rightAuthInfo.getAuthOrgExpression();
			// Skipped grants are those made by this org itself (getRightAuthInfos with an org id
			// returns those), grants with a null or blank expression, and grants of another right
			// type. The type test ignores case.
			if(rightAuthInfo.getAuthOrgObjectId().equals(orgObjectId) || expression == null
					|| expression.trim().length() == 0
					|| !rightType.getEnumItemName().equalsIgnoreCase(rightAuthInfo.getAuthRightType())){
				continue;
			}
			IOrgObject from = finder.getOrgObject(rightAuthInfo.getAuthOrgObjectId());
			// A grant whose granting org can no longer be found cannot be walked, so it is passed
			// over.
			if(from == null){
				continue;
			}
			// Leading paths are tried shortest first. For "p:q", the grant is added if the
			// granting org reaches the target through "p" or through "p:q", and the break keeps it
			// from being added twice.
			for(String path : getLeadingPaths(expression)){
				if(finder.isMatch(from, path, target)){
					rightAuthInfos.add(rightAuthInfo);
					break;
				}
			}
		}
		return rightAuthInfos;
	}

	/**
	 * "a:b:c" gives "a", "a:b", "a:b:c"; ':' inside quotes does not split.
	 */
	private List<String> getLeadingPaths(String expression){
		List<String> paths = new LinkedList<String>();
		boolean quoted = false;
		for(int i = 0; i < expression.length(); i++){
			char c = expression.charAt(i);
			// Each single quote flips the quoted state. An unmatched quote therefore leaves
			// everything after it quoted, and no later ':' splits.
			if(c == '\''){
				quoted = !quoted;
			}
			else if(c == ':' && !quoted){
				// The prefix stops just before the colon. For example, "up:down(name='x:y')" gives
				// "up" here and nothing at the quoted colon.
				paths.add(expression.substring(0, i));
			}
		}
		// The whole expression is always the last entry, so an expression with no unquoted ':'
		// yields just itself.
		paths.add(expression);
		return paths;
	}

	@Override
	public void deleteRightAuth(IRightAuthInfo rightAuthInfo) {
		// Every identifying field of the grant is sent, using the same parameter names that
		// parseRightAuthInfo reads. A grant returned by getRightAuthInfos can therefore be passed
		// here unchanged.
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_07");
		request.addParam("orgid", rightAuthInfo.getAuthOrgObjectId());
		request.addParam("orgexp", rightAuthInfo.getAuthOrgExpression());
		request.addParam("objectkey", rightAuthInfo.getObjectKey());
		request.addParam("rightdefinekey", rightAuthInfo.getRightDefineKey());
		request.addParam("rejectflag", rightAuthInfo.getRejectFlag());
		request.addParam("righttype", rightAuthInfo.getAuthRightType());
		CallServiceUtil.callService(request);
	}

	@Override
	public void deleteRightDefine(IRightDefineInfo rightDefineInfo) {
		// Deletion goes by key alone; the other fields of the definition info are not sent.
		deleteRightDefine(rightDefineInfo.getRightDefineKey());
	}

	@Override
	public void deleteRightDefine(String rightDefineKey) {
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_06");
		request.addParam("rightdefinekey", rightDefineKey);
		CallServiceUtil.callService(request);
	}

	@Override
	public List<IRightAuthInfo> addRightAuth(String orgObjectId,
			String orgExpression, String objectKey, String rightDefineKey,
			boolean rejectFlag, IRightType... rightTypes) {
		// The object is passed as null, so "objectstr" goes as null and the returned grants carry
		// the given objectKey.
		return addRightAuthInternal(orgObjectId, orgExpression, objectKey, 
				null, rightDefineKey, rejectFlag, rightTypes);
	}

	@Override
	public List<IRightAuthInfo> addRightAuth(String orgObjectId,
			String orgExpression, IMetaObject metaObject, boolean rejectFlag,
			IRightType... rightTypes) {
		// No key is given, only the meta object, so the object key in the returned grants is taken
		// from the service response.
		return addRightAuthInternal(orgObjectId, orgExpression, 
				null, metaObject, metaObject.getEntityName(), rejectFlag, rightTypes);
	}

	@Override
	public List<IRightAuthInfo> addRightAuth(String orgObjectId,
			String orgExpression, String rightDefineKey, boolean rejectFlag,
			IRightType... rightTypes) {
		// Both the object key and the object are null, so "objectkey" and "objectstr" are both
		// sent as null.
		return addRightAuthInternal(orgObjectId, orgExpression, 
				null, null, rightDefineKey, rejectFlag, rightTypes);
	}

	@Override
	public List<String> getAuthedObjects(String orgObjectId,
			String rightDefineKey, IRightType... rightTypes) {
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_08");
		request.addParam("orgid", orgObjectId);
		request.addParam("rightdefinekey", rightDefineKey);
		// The types go as one comma-joined string of enum item names, built by
		// buildRightTypesString.
		request.addParam("righttypes", buildRightTypesString(rightTypes));
		IServiceResponse response = CallServiceUtil.callService(request);
		List<String> authedObjects = new LinkedList<String>(); 
		while(response.hasNext()){
			IParamObject paramObject = (IParamObject) response.next();
			authedObjects.add(paramObject.getString("objectkey"));
		}
		return authedObjects;
	}

	@Override
	public List<String> getCachedAuthedObjects(String orgObjectId,
			String rightDefineKey, IRightType... rightTypes) {
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_08");
		request.addParam("orgid", orgObjectId);
		request.addParam("rightdefinekey", rightDefineKey);
		request.addParam("righttypes", buildRightTypesString(rightTypes));
		// The only difference from getAuthedObjects is this "cache" flag, set to true.
		request.addParam("cache", true);
		IServiceResponse response = CallServiceUtil.callService(request);
		List<String> authedObjects = new LinkedList<String>(); 
		while(response.hasNext()){
			IParamObject paramObject = (IParamObject) response.next();
			authedObjects.add(paramObject.getString("objectkey"));
		}
		return authedObjects;
	}
	
	private String buildRightTypesString(IRightType[] rightTypes){
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(IRightType rightType : rightTypes){
			sb.append(rightType.getEnumItemName());
			// The comma is appended after every name but the last. For example, three types A, B,
			// C give "A,B,C", one type gives just its name, and an empty array gives "".
			if(i++ < rightTypes.length - 1){
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	private IRightDefineInfo getRightDefineInfoInternal(String rightDefineKey){
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_03");
		request.addParam("rightdefinekey", rightDefineKey);
		try{
			IServiceResponse response = CallServiceUtil.callService(request);
			String rightDefineName = response.getString("rightdefinename");
			AuthType rightAuthType = EnumItemContext.getInstance().getEnumItem(AuthType.class, 
					response.getInteger("rightauthtype"));
			String filterString = response.getString("filterstring");
			return new RightDefineInfoImpl(rightDefineKey, rightDefineName, rightAuthType, filterString);
		}
		catch(RightException re){
			// Both an unsuccessful response and a ServiceException arrive here as
			// RightClientException, so callers cannot tell a missing definition from a failed
			// call.
			return null;
		}
	}
	
	private List<IRightAuthInfo> getRightAuthInfosInternal(String rightDefineKey,
			Object object){
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_04");
		request.addParam("rightdefinekey", rightDefineKey);
		if(object == null){
			// The "objectstr" parameter is always added, explicitly as null when there is no
			// object, so the request has the same parameter set in both cases.
			request.addParam("objectstr", null);
		}
		else{
			request.addParam("objectstr", StringSerializableUtils.convertToString(object));
		}
		IServiceResponse response = CallServiceUtil.callService(request);
		List<IRightAuthInfo> rightAuthInfos = new LinkedList<IRightAuthInfo>(); 
		while(response.hasNext()){
			IParamObject paramObject = (IParamObject) response.next();
			rightAuthInfos.add(parseRightAuthInfo(paramObject));
		}
		return rightAuthInfos;
	}
	
	private List<IRightAuthInfo> addRightAuthInternal(String orgObjectId,
			String orgExpression, String objectKey, Object object, String rightDefineKey,
			boolean rejectFlag, IRightType... rightTypes){
		// One remote call registers all the given right types together. The returned list is built
		// locally, one grant per type in argument order, rather than being read from the response.
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_05");
		request.addParam("orgid", orgObjectId);
		request.addParam("orgexp", orgExpression);
		request.addParam("objectkey", objectKey);
		request.addParam("objectstr", object == null ? null : StringSerializableUtils.convertToString(object));
		request.addParam("rightdefinekey", rightDefineKey);
		request.addParam("rejectflag", rejectFlag);
		request.addParam("righttypes", buildRightTypesString(rightTypes));
		IServiceResponse response = CallServiceUtil.callService(request);
		//如果是通过对象，则需要取响应中的对象ID。
		if(objectKey == null && object != null){
			objectKey = response.getString("objectkey");
		}
		List<IRightAuthInfo> auths = new LinkedList<IRightAuthInfo>();
		// An empty rightTypes array still sends the request, with "righttypes" as "", and returns
		// an empty list.
		for(IRightType rightType : rightTypes){
			auths.add(new RightAuthInfoImpl(orgObjectId, orgExpression, objectKey,
					rightDefineKey, rejectFlag, rightType.getEnumItemName()));
		}
		return auths;
	}
	
	/**
	 * Each row field is read under the same name that deleteRightAuth sends, so parsed grants can
	 * round-trip into a delete request.
	 */
	private IRightAuthInfo parseRightAuthInfo(IParamObject paramObject){
		String orgObjectId = paramObject.getString("orgid");
		String orgExpression = paramObject.getString("orgexp");
		String objectKey = paramObject.getString("objectkey");
		String rightDefineKey = paramObject.getString("rightdefinekey");
		boolean reject = paramObject.getBoolean("rejectflag");
		String rightType = paramObject.getString("righttype");
		return new RightAuthInfoImpl(orgObjectId, orgExpression, objectKey, 
				rightDefineKey, reject, rightType);
	}
	
	/**
	 * Immutable holder for one right definition. It is built from the caller's arguments in
	 * createRightDefine and from the lookup reply in getRightDefineInfoInternal.
	 */
	private class RightDefineInfoImpl implements IRightDefineInfo{
		
		private final String rightDefineKey;
		private final String rightDefineName;
		private final AuthType rightAuthType;
		private final String filterString;
		
		

		public RightDefineInfoImpl(String rightDefineKey,
				String rightDefineName, AuthType rightAuthType,
				String filterString) {
			super();
			this.rightDefineKey = rightDefineKey;
			this.rightDefineName = rightDefineName;
			this.rightAuthType = rightAuthType;
			this.filterString = filterString;
		}

		@Override
		public String getRightDefineKey() {
			return rightDefineKey;
		}

		@Override
		public String getRightDefineName() {
			return rightDefineName;
		}

		@Override
		public AuthType getRightAuthType() {
			return rightAuthType;
		}

		@Override
		public String getFilterString() {
			return filterString;
		}
	}
	
	/**
	 * Immutable holder for one grant, with one instance per right type. The reject flag is stored
	 * as a primitive.
	 */
	private class RightAuthInfoImpl implements IRightAuthInfo{
		
		private final String orgObjectId;
		private final String orgExpression;
		private final String objectKey;
		private final String rightDefineKey;
		private final boolean reject;
		private final String rightType;
		
		public RightAuthInfoImpl(String orgObjectId, String orgExpression,
				String objectKey, String rightDefineKey, boolean reject,
				String rightType) {
			super();
			this.orgObjectId = orgObjectId;
			this.orgExpression = orgExpression;
			this.objectKey = objectKey;
			this.rightDefineKey = rightDefineKey;
			this.reject = reject;
			this.rightType = rightType;
		}

		@Override
		public String getAuthOrgObjectId() {
			return orgObjectId;
		}

		@Override
		public String getAuthOrgExpression() {
			return orgExpression;
		}

		@Override
		public String getObjectKey() {
			return objectKey;
		}

		@Override
		public String getRightDefineKey() {
			return rightDefineKey;
		}

		@Override
		public Boolean getRejectFlag() {
			// The primitive is boxed on return, so this never returns null.
			return reject;
		}

		@Override
		public String getAuthRightType() {
			return rightType;
		}
		
	}

}
