package app.callback;

import android.content.Context;

import page.PageAdapter;
import page.PageListener;

/**
 * 控制器工厂接口
 * 用于创建页面适配器
 */
public interface ControllerFactory {
    /**
     * 创建页面适配器的控制器实例
     *
     * @param context 上下文
     * @param listener 页面监听器
     * @return 页面适配器
     */
    PageAdapter createController(Context context, PageListener listener);
}
