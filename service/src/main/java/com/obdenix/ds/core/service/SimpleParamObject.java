package com.obdenix.ds.core.service;

/**
 * 功能说明:参数存取类，用于存储和取出带类型的参数
 *
 */
@Deprecated
public class SimpleParamObject extends com.obdenix.spirit.service.core.SimpleParamObject implements IParamObject {

}
