/*
 * Lazily creates and hands out one shared instance; getInstance is synchronized, so concurrent
 * first calls cannot create two.
 */
package com.obdenix.spirit.web.userconfig;

/**
 * 用户配置管理
 *
 */
public class UserConfigContext {

    private static UserConfigContext instance;

    private UserConfigContext(){
    }

    public static synchronized UserConfigContext getInstance(){
        if(instance==null){
            instance=new UserConfigContext();
        }

        return instance;
    }
}
