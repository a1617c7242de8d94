package app.callback;

import page.PageListener;

/**
 * 完成回调接口。
 */
public interface CompletionCallback {
    /**
     * 当操作完成时调用的回调方法。
     *
     * @param listener 页面监听器实例
     */
    void onCompleted(PageListener listener);
}
