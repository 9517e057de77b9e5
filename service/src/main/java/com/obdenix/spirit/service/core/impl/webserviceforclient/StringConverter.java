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

	private static final Logger LOGGER = Logger.getLogger(WebserviceLogDict.LOGGER_NAME);
	/**
	 * {"code":"1000", "functioncode":"SAMPLEQUERYONE.01", "datalist":[{"id":"3","code":"code3"},{"id":"2","code":"code2"}]}
	 * @param requestStr
	 * @return
	 */
	public static IServiceRequest convertWebServiceToRequest(String requestStr){
		printRequest(requestStr);
		
		JSONObject jsonObject = JSONObject.fromObject(requestStr);
		String functionCode = (String) jsonObject.get("functioncode");
		SimpleServiceRequest result = new SimpleServiceRequest(functionCode);
		if(StringUtils.isNotBlank(functionCode)){
			IServiceConfigBean serviceConfigBean = ServiceContextFactory.getInstance().getConfigMap().get(functionCode);
			IServiceParamConfig[] paramConfigs = serviceConfigBean.getParamConfigs();
			for(IServiceParamConfig paramConfig:paramConfigs){
				String paramName = paramConfig.getParamName().toLowerCase();
				result.addParam(paramName, 
						paramConfig.getTargetValueObject(jsonObject.get(paramName)));
			}
			IServiceParamConfig[] paramDataListConfigs = serviceConfigBean.getParamDataListConfigs();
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
			printRequest(result);
			result.resetIterator();
		}else{
			throw new ServiceWebServiceClientException("functioncode 为空");
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public static String convertResponseToWebservice(String functionCode, IServiceResponse serviceResponse){
		printResponse(serviceResponse);
		serviceResponse.resetIterator();
		StringBuilder _response = new StringBuilder();
		_response.append("code:").append(serviceResponse.getReturnCode()).append(";");
		_response.append("message:").append(serviceResponse.getReturnMessage()).append(";");
		if(StringUtils.isNotBlank(functionCode)){
			IServiceConfigBean serviceConfigBean = ServiceContextFactory.getInstance().getConfigMap().get(functionCode);
			IServiceParamConfig[] responseConfigs = serviceConfigBean.getResponseConfigs();
			for(IServiceParamConfig responseConfig : responseConfigs){
				String paramName = responseConfig.getParamName().toLowerCase();
				Object paramValue = responseConfig.getTargetValueObject(
						serviceResponse.getObject(paramName));
				if(paramValue!=null){
					_response.append(paramName).append(":").append(paramValue).append(";");
				}
			}
			IServiceParamConfig[] responseDataListConfigs = serviceConfigBean.getResponseDataListConfigs();
			if(responseDataListConfigs.length>0){
				_response.append("[");
				while(serviceResponse.hasNext()){
					_response.append("{");
					IParamObject paramObject = (IParamObject)serviceResponse.next();
					for(IServiceParamConfig responseDataListConfig : responseDataListConfigs){
						String paramName = responseDataListConfig.getParamName().toLowerCase();
						Object paramValue = responseDataListConfig.getTargetValueObject(
								paramObject.getObject(paramName));
						if(paramValue!=null){
							_response.append(paramName).append(":").append(paramValue).append(";");
						}
					}
					_response.append("}");
				}
				_response.append("]");
			}
		}
		printResponse(_response.toString());
		return _response.toString();
	}
	
	public static void printRequest(String strRequest){
		LOGGER.info( "orginali requeset : " + strRequest + "\n");
	}
	
	public static void printRequest(IServiceRequest serviceRequest){
		LOGGER.info(convertRequestToString(serviceRequest));
	}
	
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
		
		StringBuilder _request = new StringBuilder("functioncode:" + serviceRequest.getFunctionCode() + ";");
		StringBuilder _dataList = new StringBuilder();
		
		analyzeParamObject(_request, serviceRequest);
		
		/**循环解析结果集数据集**/
		while(serviceRequest.hasNext()){
			_dataList.append("{");
			analyzeParamObject(_dataList, (IParamObject) serviceRequest.next());
			_dataList.append("}");
		}
		
		if(_dataList.length()>0){
			_request.append("[").append(_dataList).append("]");
		}
		return _request.toString();
	}
	
	/**
	 * 转换返回参数值为字符串
	 * @param serviceResponse
	 * @return
	 */
	public static String convertResponseToString(IServiceResponse serviceResponse){
		StringBuilder _response = new StringBuilder("code:" + serviceResponse.getReturnCode() + ";"
		+ "message:" + serviceResponse.getReturnMessage() + ";");
		
		StringBuilder _dataList = new StringBuilder();
		
		analyzeParamObject(_response, serviceResponse);
		
		/** 循环解析结果集数据集 **/
		while (serviceResponse.hasNext()) {
			_dataList.append("{");
			analyzeParamObject(_dataList, (IParamObject) serviceResponse.next());
			_dataList.append("}");
		}
		
		if (_dataList.length() > 0) {
			_response.append("[").append(_dataList).append("]");
		}
		return _response.toString();
	}
	
	/**
	 * 字符串转换为Response
	 * @param responseStr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static IServiceResponse convertResponse(String responseStr){
		JSONObject jsonObject = JSONObject.fromObject(responseStr);
		
		String code = jsonObject.getString("code");
		String message = jsonObject.getString("message");
		
		SimpleServiceResponse result = (SimpleServiceResponse.SUCCESS_CODE.endsWith(code))?
				SimpleServiceResponse.createSuccessResponse(message):
					SimpleServiceResponse.createFailResponse(code, message);
		
		
		Iterator<String> iterator = jsonObject.keys();
		while(iterator.hasNext()){
			String key = iterator.next();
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
