package com.seldetor.jzsy;

import android.app.Application;

import com.tencent.mmkv.MMKV;

import org.xutils.x;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * Initializes the storage, HTTP and web cache libraries before MainActivity uses them.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
        x.Ext.init(this);
        WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(this));
    }
}
