package com.obdenix.spirit.service.core.impl.local;

/**
 * 适配器接口
 */
public interface IHandlerAdapter {
}
