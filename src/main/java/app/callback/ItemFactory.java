package app.callback;

import android.content.Context;

import page.PageListener;
import page.PageView;

/**
 * 项目工厂接口
 * 用于创建页面视图实例
 */
public interface ItemFactory {
    /**
     * 创建页面视图项实例
     *
     * @param context 上下文
     * @param listener 页面监听器
     * @return 页面视图
     */
    PageView createItem(Context context, PageListener listener);
}
