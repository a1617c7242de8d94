package app.callback;

import android.view.View;

/**
 * 视图判断接口。
 * 提供对视图的两种条件判断。
 */
public interface ViewPredicate {
    /**
     * 判断给定视图项是否被接受。
     *
     * @param viewItem 需要进行判断的视图项
     * @return 判断结果
     */
    boolean accepts(View viewItem);

    /**
     * 判断给定视图项是否被拒绝。
     *
     * @param viewItem 需要进行判断的视图项
     * @return 判断结果
     */
    boolean rejects(View viewItem);
}
