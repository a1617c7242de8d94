package app.callback;

/**
 * 切换状态变化监听器接口
 */
public interface ToggleListener {
    /**
     * 状态变化回调方法
     *
     * @param isChecked 当前选中状态
     * @param fromUser  第二个状态标志
     */
    void onStateChanged(boolean isChecked, boolean fromUser);
}
