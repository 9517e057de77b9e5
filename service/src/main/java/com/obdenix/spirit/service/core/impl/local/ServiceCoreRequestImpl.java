/*
 * Builds the core view of an incoming service request. It indexes the service's parameter configs
 * by name without regard to case and copies every record out of the raw request into its own list.
 * Enum and dictionary parameters are resolved through their configs, while the plain typed getters
 * go straight to the raw request.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceCoreRequest;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.ServiceException;
import com.obdenix.spirit.service.core.ServiceRuntimeException;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;
import com.obdenix.spirit.service.core.config.ServiceParamType;
import com.obdenix.spirit.service.core.config.impl.ServiceParamConfigBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class ServiceCoreRequestImpl implements IServiceCoreRequest {
	private IServiceRequest request;
	private Map paramMap; 
	private List recordList = new ArrayList();
	private Iterator iterator;
	
	/**
	 * create service core request
	 * init enum param compute
	 */
	public ServiceCoreRequestImpl(IServiceConfigBean configBean, IServiceRequest request){
		this.request = request;

		if(configBean != null){
			IServiceParamConfig[] configs = configBean.getParamConfigs();

			// Commons Collections rejects an initial capacity below one, so a service with no
			// parameter configs still gets a capacity of 1.
			paramMap = new CaseInsensitiveMap(Math.max(configs.length, 1));

			for (int i = 0; i < configs.length; i++) {
				paramMap.put(configs[i].getParamName(), configs[i]);
			}
		}else{
			// no configuration: keep lookups working with an empty map
			paramMap = new CaseInsensitiveMap();
		}

		// Drains the raw request's records into recordList; the reset afterwards rewinds the raw
		// request so it can be iterated again.
		while (request.hasNext()) {
            IParamObject record = (IParamObject)request.next();
            addRecord(record);
        }
		
		request.resetIterator();
	}
	
	
	/**
	 * 获取枚举选项对象
	 * 该枚举对象由配置文件设置
	 * @param paramName 枚举对象参数
	 * @return 枚举选项对象 未找到为null
	 * @throws ServiceException 转换异常 (非整型所设)
	 */
	@Override
	public IEnumItem getEnumItem(String paramName) throws ServiceException{
		// A name with no config returns null, while a configured parameter of any type other than
		// ENUM reaches the exception at the end.
		IServiceParamConfig config = (IServiceParamConfig) paramMap.get(paramName);
		
		if(config == null) return null;
		
		if(config.getParamType().equals(ServiceParamType.ENUM)){
			ServiceParamConfigBuilder.EnumParamConfig enumConfig = (ServiceParamConfigBuilder.EnumParamConfig) config;
			// Int-typed enums are looked up by number and the others by string. An int enum whose
			// request value is 3 resolves to the item keyed 3 in its named enum, and a missing
			// value gives null.
			if(enumConfig.isIntType()){
				Integer value = getInteger(paramName);
				
				if(value == null) return null;
				
				return EnumItemContext.getInstance().getEnumItem(enumConfig.getEnumName(), value.intValue());
			}else{
				String value = getString(paramName);
				
				if(value == null) return null;
				
				return EnumItemContext.getInstance().getEnumItem(enumConfig.getEnumName(), value);
			}
		}
		
		throw new ServiceRuntimeException("0012", new Object[]{paramName});
	}

	@Override
	public int getRecordCount() {
		return recordList.size();
	}

	@Override
	public boolean hasNext() {
		return initIterator().hasNext();
	}

	@Override
	public Object next() {
		return initIterator().next();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("不能对请求数据进行修改");
	}
	
	/**
	 * The cursor is made on first use, and after resetIterator clears it the next hasNext or next
	 * starts again from the first record. Adding a record while a cursor is live makes the next
	 * step throw ConcurrentModificationException.
	 */
	private Iterator initIterator() {
		if(iterator == null){
			iterator = recordList.iterator();
		}
		
		return iterator;
	}
	
	protected void addRecord(IParamObject record) {
        recordList.add(record);
    }


	@Override
	public void resetIterator() {
		iterator = null;
	}


	@Override
	public String getFunctionCode() {
		return request.getFunctionCode();
	}


	@Override
	public Object getObject(String paramName) {
		IServiceParamConfig paramConfig = (IServiceParamConfig) paramMap.get(paramName);

		// Only DICT parameters are translated through their config, and every other value is
		// returned as the raw request holds it.
		if(paramConfig != null && paramConfig.getParamType() == ServiceParamType.DICT){
			return paramConfig.getTargetValueObject(request.getObject(paramName));
		}
		return request.getObject(paramName);
	}


	@Override
	public String getString(String paramName) throws ServiceException {
		// The typed getters pass the name as given to the raw request without consulting the
		// configs, so the case-insensitive matching does not apply to them.
		return request.getString(paramName);
	}


	@Override
	public Integer getInteger(String paramName) throws ServiceException {
		return request.getInteger(paramName);
	}


	@Override
	public Float getFloat(String paramName) throws ServiceException {
		return request.getFloat(paramName);
	}


	@Override
	public Double getDouble(String paramName) throws ServiceException {
		return request.getDouble(paramName);
	}


	@Override
	public Boolean getBoolean(String paramName) throws ServiceException {
		return request.getBoolean(paramName);
	}


	@Override
	public boolean contains(String paramName) {
		return request.contains(paramName);
	}


	@Override
	public Collection getParamNames() {
		return request.getParamNames();
	}


	@Override
	public Map getValueMap() {
		return request.getValueMap();
	}
}
