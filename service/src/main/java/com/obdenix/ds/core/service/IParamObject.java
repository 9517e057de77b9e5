package com.obdenix.ds.core.service;

/**
 *	参数存取对象接口，表示实现本接口的对象能够根据参数名存取对象。
 *
 */
@Deprecated
public interface IParamObject extends com.obdenix.spirit.service.core.IParamObject {

}
