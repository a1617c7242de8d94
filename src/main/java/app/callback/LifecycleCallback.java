package app.callback;

import page.PageListener;

/**
 * 页面生命周期回调接口。
 */
public interface LifecycleCallback {
    /**
     * 页面启动时触发的回调方法。
     *
     * @param pageListener 页面监听器实例
     */
    void onStart(PageListener pageListener);
}
