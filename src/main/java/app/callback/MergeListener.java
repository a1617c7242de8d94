package app.callback;

import holder.ValueHolder;
import page.PageListener;

/**
 * 数据合并监听器接口
 */
public interface MergeListener {
    /**
     * 数据合并时调用
     *
     * @param pageListener 页面监听器实例
     * @param sourceHolder 源数据持有者
     * @param targetHolder 目标数据持有者
     */
    void onMerge(PageListener pageListener, ValueHolder sourceHolder, ValueHolder targetHolder);
}
