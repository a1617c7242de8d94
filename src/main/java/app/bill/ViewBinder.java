package app.bill;

import android.view.View;

/**
 * 视图绑定器接口。
 *
 * @param <V> 继承自View的视图类型
 */
public interface ViewBinder<V extends View> {
    /**
     * 将数据绑定到指定的视图上。
     *
     * @param view     视图实例
     * @param typeCode 字符串标识
     * @param data     数据内容
     */
    void bind(V view, String typeCode, Object data);
}
