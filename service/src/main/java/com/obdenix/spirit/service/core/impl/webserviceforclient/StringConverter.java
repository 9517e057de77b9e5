/*
 * Translates between the JSON text used by external web service clients and the service layer's
 * request and response objects, and logs both forms. Incoming JSON becomes a SimpleServiceRequest.
 * Its params and datalist records are chosen by the function code's configured param lists, with
 * each name lowercased and each value passed through its config's getTargetValueObject. A response
 * goes back as semicolon-separated name:value text, with records in braces inside brackets.
 * Several steps walk the request or response record iterator, so each conversion resets it before
 * the next walk. convertResponse goes the other way and turns a JSON reply into a response object.
 */
package com.obdenix.spirit.service.core.impl.webserviceforclient;

import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleParamObject;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.SimpleServiceResponse;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StringConverter {

	/**
	 * Every print method below logs through this one logger, named by
	 * WebserviceLogDict.LOGGER_NAME.
	 */
	private static final Logger LOGGER = Logger.getLogger(WebserviceLogDict.LOGGER_NAME);
	/**
	 * {"code":"1000", "functioncode":"SAMPLEQUERYONE.01", "datalist":[{"id":"3","code":"code3"},{"id":"2","code":"code2"}]}
	 * @param requestStr
	 * @return
	 */
	public static IServiceRequest convertWebServiceToRequest(String requestStr){
		// The raw text is logged before parsing, so even input that fails to parse is recorded.
		printRequest(requestStr);
		
		JSONObject jsonObject = JSONObject.fromObject(requestStr);
		String functionCode = (String) jsonObject.get("functioncode");
		SimpleServiceRequest result = new SimpleServiceRequest(functionCode);
		// A blank or absent functioncode cannot select a config, so it is rejected with
		// ServiceWebServiceClientException instead of producing a request.
		if(StringUtils.isNotBlank(functionCode)){
			IServiceConfigBean serviceConfigBean = ServiceContextFactory.getInstance().getConfigMap().get(functionCode);
			IServiceParamConfig[] paramConfigs = serviceConfigBean.getParamConfigs();
			// Only the params named in the function's config are read; any other top-level JSON
			// key is ignored.
			for(IServiceParamConfig paramConfig:paramConfigs){
				// Config names are lowercased before the lookup, so JSON keys must be lowercase: a
				// configured "Count" is read from "count", and a key sent as "Count" would not be
				// found.
				String paramName = paramConfig.getParamName().toLowerCase();
				result.addParam(paramName, 
						paramConfig.getTargetValueObject(jsonObject.get(paramName)));
			}
			IServiceParamConfig[] paramDataListConfigs = serviceConfigBean.getParamDataListConfigs();
			// The datalist is read only when the function configures data-list params; each array
			// element becomes one record holding just those configured fields.
			if(paramDataListConfigs.length>0){
				JSONArray jsonArray = JSONArray.fromObject(jsonObject.get("datalist"));
				for(Object innerData : jsonArray){
					JSONObject innerJson = JSONObject.fromObject(innerData);
					SimpleParamObject paramObject = new SimpleParamObject();
					for(IServiceParamConfig paramDataListConfig : paramDataListConfigs){
						String paramName = paramDataListConfig.getParamName().toLowerCase();
						paramObject.addParam(
								paramName, 
								paramDataListConfig.getTargetValueObject(
										innerJson.get(paramName)));
					}
					result.addRecord(paramObject);
				}
			}
			// Logging walks the records through the request's own iterator, so resetIterator
			// afterwards lets the handler read them from the first record again.
			printRequest(result);
			result.resetIterator();
		}else{
			throw new ServiceWebServiceClientException("functioncode 为空");
		}
		return result;
	}
	
	/**
	 * Writes text such as "code:C;message:M;name:value;[{field:v;}{field:v;}]". Top-level values
	 * and record fields come from the function's configured response lists and are converted by
	 * getTargetValueObject; null values are left out. With a blank function code only code and
	 * message are written.
	 */
	@SuppressWarnings("deprecation")
	public static String convertResponseToWebservice(String functionCode, IServiceResponse serviceResponse){
		printResponse(serviceResponse);
		// printResponse has just walked the records to log them, so the iterator is reset before
		// the data-list loop; without this the loop would find no records.
		serviceResponse.resetIterator();
		StringBuilder response = new StringBuilder();
		response.append("code:").append(serviceResponse.getReturnCode()).append(";");
		response.append("message:").append(serviceResponse.getReturnMessage()).append(";");
		if(StringUtils.isNotBlank(functionCode)){
			IServiceConfigBean serviceConfigBean = ServiceContextFactory.getInstance().getConfigMap().get(functionCode);
			IServiceParamConfig[] responseConfigs = serviceConfigBean.getResponseConfigs();
			for(IServiceParamConfig responseConfig : responseConfigs){
				String paramName = responseConfig.getParamName().toLowerCase();
				Object paramValue = responseConfig.getTargetValueObject(
						serviceResponse.getObject(paramName));
				if(paramValue!=null){
					response.append(paramName).append(":").append(paramValue).append(";");
				}
			}
			IServiceParamConfig[] responseDataListConfigs = serviceConfigBean.getResponseDataListConfigs();
			// Brackets are written only when data-list fields are configured; each record then
			// yields a brace pair, even when all of its fields are null.
			if(responseDataListConfigs.length>0){
				response.append("[");
				while(serviceResponse.hasNext()){
					response.append("{");
					IParamObject paramObject = (IParamObject)serviceResponse.next();
					for(IServiceParamConfig responseDataListConfig : responseDataListConfigs){
						String paramName = responseDataListConfig.getParamName().toLowerCase();
						Object paramValue = responseDataListConfig.getTargetValueObject(
								paramObject.getObject(paramName));
						if(paramValue!=null){
							response.append(paramName).append(":").append(paramValue).append(";");
						}
					}
					response.append("}");
				}
				response.append("]");
			}
		}
		printResponse(response.toString());
		return response.toString();
	}
	
	public static void printRequest(String strRequest){
		LOGGER.info( "orginali requeset : " + strRequest + "\n");
	}
	
	/**
	 * Logs the converted form; converting walks the request's record iterator to its end, so
	 * callers reset it before reading records again.
	 */
	public static void printRequest(IServiceRequest serviceRequest){
		LOGGER.info(convertRequestToString(serviceRequest));
	}
	
	/**
	 * Like the request version, this leaves the response's record iterator exhausted.
	 */
	public static void printResponse(IServiceResponse serviceResponse){
		LOGGER.info(convertResponseToString(serviceResponse));
	}
	
	public static void printResponse(String str){
		LOGGER.info("dealed response :" + str + "\n");
	}
	
	/** 解析参数集
	 * @param stringBuilder
	 * @param paramObject
	 */
	private static void analyzeParamObject(StringBuilder stringBuilder, IParamObject paramObject){
		Iterator<String> iterator = paramObject.getParamNames().iterator();
		while(iterator.hasNext()){
			String paramName = iterator.next();
			Object paramValue = paramObject.getObject(paramName);
			stringBuilder.append(paramName + ":" + paramValue + ";");
		}
	}
	
	/**
	 * 接受参数值转换为字符串
	 * @param serviceRequest
	 * @return
	 */
	public static String convertRequestToString(IServiceRequest serviceRequest){
		
		// Output looks like "functioncode:F;a:1;[{id:3;}{id:2;}]". The bracketed part appears only
		// if at least one record exists, since even an empty record adds "{}". The record iterator
		// is left at its end.
		StringBuilder request = new StringBuilder("functioncode:" + serviceRequest.getFunctionCode() + ";");
		StringBuilder dataList = new StringBuilder();
		
		analyzeParamObject(request, serviceRequest);
		
		/**循环解析结果集数据集**/
		while(serviceRequest.hasNext()){
			dataList.append("{");
			analyzeParamObject(dataList, (IParamObject) serviceRequest.next());
			dataList.append("}");
		}
		
		if(dataList.length()>0){
			request.append("[").append(dataList).append("]");
		}
		return request.toString();
	}
	
	/**
	 * 转换返回参数值为字符串
	 * @param serviceResponse
	 * @return
	 */
	public static String convertResponseToString(IServiceResponse serviceResponse){
		// Same layout as convertRequestToString, but it starts with code and message instead of
		// functioncode.
		StringBuilder response = new StringBuilder("code:" + serviceResponse.getReturnCode() + ";"
		+ "message:" + serviceResponse.getReturnMessage() + ";");
		
		StringBuilder dataList = new StringBuilder();
		
		analyzeParamObject(response, serviceResponse);
		
		/** 循环解析结果集数据集 **/
		while (serviceResponse.hasNext()) {
			dataList.append("{");
			analyzeParamObject(dataList, (IParamObject) serviceResponse.next());
			dataList.append("}");
		}
		
		if (dataList.length() > 0) {
			response.append("[").append(dataList).append("]");
		}
		return response.toString();
	}
	
	/**
	 * 字符串转换为Response
	 * @param responseStr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static IServiceResponse convertResponse(String responseStr){
		// Parses a reply such as
		// {"code":"0000000","message":"ok","Total":2,"DataList":[{"id":"1"}]}; unlike the request
		// path, every key is kept, not just configured ones.
		JSONObject jsonObject = JSONObject.fromObject(responseStr);
		
		String code = jsonObject.getString("code");
		String message = jsonObject.getString("message");
		
		// A success response is built when SUCCESS_CODE ends with the received code; otherwise a
		// fail response keeps both code and message.
		SimpleServiceResponse result = (SimpleServiceResponse.SUCCESS_CODE.endsWith(code))?
				SimpleServiceResponse.createSuccessResponse(message):
					SimpleServiceResponse.createFailResponse(code, message);
		
		
		Iterator<String> iterator = jsonObject.keys();
		while(iterator.hasNext()){
			String key = iterator.next();
			// Top-level keys are lowercased, so "Total" becomes param "total" and "DataList" is
			// recognised as the record list; code and message are skipped because they were
			// consumed above.
			String paramName = key.toLowerCase();
			Object paramValue = jsonObject.get(key);
			if(!"code".equals(paramName) && !"message".equals(paramName)){
				if("datalist".equals(paramName)){
					JSONArray jsonArray = JSONArray.fromObject(paramValue);
					for(Object innerData : jsonArray){
						JSONObject innerJson = JSONObject.fromObject(innerData);
						SimpleParamObject paramObject = new SimpleParamObject();
						/** 遍历innerJson */
						Iterator<String> innerIterator = innerJson.keys();
						while(innerIterator.hasNext()){
							String innerParamName = innerIterator.next();
							Object innerParamValue = innerJson.get(innerParamName);
							// Keys inside each record keep their original case, and values are
							// stored as json-lib returned them, without conversion.
							paramObject.addParam(innerParamName, innerParamValue);
						}
						result.addRecord(paramObject);
					}
				}else{
					result.addParam(paramName, paramValue);
				}
			}
		}
		
		return result;
	}
}
