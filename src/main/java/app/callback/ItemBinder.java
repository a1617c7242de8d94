package app.callback;

import android.content.Context;

import page.PageListener;

/**
 * 项目绑定器接口。
 * 用于将上下文与页面监听器绑定。
 */
public interface ItemBinder {
    /**
     * 将上下文与页面监听器绑定。
     *
     * @param context 上下文
     * @param listener 页面监听器
     */
    void bind(Context context, PageListener listener);
}
