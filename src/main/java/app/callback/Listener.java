package app.callback;

import page.PageAdapter;
import page.PageView;

/**
 * 页面事件监听器
 * 汇总启动、完成、合并回调以及页面项的各类事件回调
 */
public interface Listener extends LifecycleCallback, CompletionCallback, MergeListener {
    /**
     * 项目被移动时回调
     *
     * @param pageView 页面项视图
     * @param fromPosition 第一个整数参数
     * @param toPosition 第二个整数参数
     */
    void onChildMoved(PageView pageView, int fromPosition, int toPosition);

    /**
     * 项目被移除时回调
     *
     * @param pageView 页面项视图
     * @param removedIndex 第一个整数参数
     * @param removedCount 第二个整数参数
     */
    void onChildRemoved(PageView pageView, int removedIndex, int removedCount);

    /**
     * 项目范围变化时回调
     *
     * @param pageAdapter 页面适配器
     * @param changedStartPosition 第一个整数参数
     * @param changedCount 第二个整数参数
     */
    void onItemRangeChanged(PageAdapter pageAdapter, int changedStartPosition, int changedCount);

    /**
     * 项目被选中时回调
     *
     * @param pageView 页面项视图
     * @param selected 状态标志
     */
    void onItemSelected(PageView pageView, boolean selected);

    /**
     * 项目切换状态回调
     *
     * @param pageAdapter 页面适配器
     * @param newState 状态标志
     */
    void onItemToggled(PageAdapter pageAdapter, boolean newState);

    /**
     * 新子项插入时回调
     *
     * @param pageAdapter 页面适配器
     * @param startPosition 第一个整数参数
     * @param insertedCount 第二个整数参数
     */
    void onChildInserted(PageAdapter pageAdapter, int startPosition, int insertedCount);

    /**
     * 项目动画状态回调
     *
     * @param pageAdapter 页面适配器
     * @param animated 状态标志
     * @param progress 进度值
     * @param left 第一个整数参数
     * @param top 第二个整数参数
     * @param right 第三个整数参数
     */
    void onItemAnimated(PageAdapter pageAdapter, boolean animated, float progress, int left, int top, int right);

    /**
     * 项目边界变化时回调
     *
     * @param pageView 页面项视图
     * @param visible 状态标志
     * @param alpha 进度值
     * @param position 第一个整数参数
     * @param width 第二个整数参数
     * @param height 第三个整数参数
     */
    void onItemBoundsChanged(PageView pageView, boolean visible, float alpha, int position, int width, int height);
}
