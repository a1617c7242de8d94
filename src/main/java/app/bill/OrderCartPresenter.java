/*
 * Works out the reward points for a member's cart by splitting the item list into pages of at most
 * 100 rows, requesting each page and adding up the points the responses return. Callers set the
 * items and member data, then call submitOrder, which checks them, stores the cart's sales summary
 * in amounts and starts the paged flow. buildPageRequest reads all three fields, so they must be
 * set before it runs. Subclasses get the sum through showTotal and failure text through showError.
 */
package app.bill;

import loader.DataLoader;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.api.FormRequestBody;
import app.api.LoaderFactory;

import entry.SqlDataResponse;

import flow.ApiProvider;
import flow.FlowWarp;

import app.util.AppUtils;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import scheduler.SchedulerProvider;

/**
 * 购物车积分计算的抽象表示层类：将商品明细按每页100条分批请求，
 * 累加各批返回的积分后交由子类显示
 *
 * @param <T> 继承自MapExprNode的购物车商品项类型
 */
public abstract class OrderCartPresenter<T extends MapExprNode> {

    // 每页商品条数
    private static final int PAGE_SIZE = 100;

    /**
     * Supplies the main-thread target that results and errors are delivered on.
     */
    private final ApiProvider executor;
    private final DataLoader httpClient;
    /**
     * Set by submitOrder before any page is built.
     */
    private Map<String, BigDecimal> amounts;
    private Map<String, Object> memberInfo;
    private List<T> items;

    public OrderCartPresenter(ApiProvider provider) {
        executor = provider;
        httpClient = LoaderFactory.create(provider, 1);
    }

    /**
     * 根据页码获取对应页数的购物车商品数据
     *
     * @param pageIndex 页码索引
     * @return 分页查询结果
     */
    private FlowWarp<SqlDataResponse> getPage(Integer pageIndex) {
        int start = pageIndex * PAGE_SIZE;
        // submitOrder asks for ceil(size / 100) pages, so with 250 items page 2 covers start 200
        // to end min(300, 250) = 250, the only short page.
        int end = Math.min(start + PAGE_SIZE, items.size());
        return buildPageRequest(start, end);
    }

    /**
     * 从响应中提取积分信息并转换为double类型
     */
    private static Double extractPoints(SqlDataResponse response) {
        List<?> dataList = response.toMapList();
        // Only the 积分 value of the first row counts; an empty list makes get(0) throw.
        Object pointsObj = ((Map<?, ?>) dataList.get(0)).get("积分");
        BigDecimal points = AppUtils.toBigDecimal(pointsObj);
        return points.doubleValue();
    }

    /**
     * 累加两个Double数值
     *
     * @param a 第一个加数
     * @param b 第二个加数
     * @return 两数之和
     */
    private static Double addAmounts(Double a, Double b) {
        // Pages returning 12.5 and 7.5 points sum to 20.0 for showTotal.
        return a + b;
    }

    /**
     * 处理数据获取过程中的错误
     *
     * @param e 异常对象
     */
    private void onLoadError(Throwable e) {
        showError(e.getMessage());
    }

    /**
     * 构建分页请求，包含会员信息和商品明细
     *
     * @param start 起始索引
     * @param end 结束索引
     * @return 请求结果流
     * @throws IllegalStateException 当起始索引大于等于结束索引时抛出异常
     */
    private FlowWarp<SqlDataResponse> buildPageRequest(int start, int end) {
        // Every page index submitOrder requests starts below items.size(), so this trips only for
        // an index past the last page.
        if (start >= end) {
            throw new IllegalStateException(String.format(Locale.CHINA, "下标错误%d to %d", start, end));
        }
        // Argument order fixes what each request position carries: order type, card number, net
        // amount, point money, item details, user ID.
        List<Object> args = new ArrayList<>();
        args.add(memberInfo.get("ordertypeid"));
        args.add(memberInfo.get("memcardno"));
        // The whole cart's incTaxmoney less the member's preferential goes with every page, not a
        // per-page share: 500 less 20 sends 480 each time.
        args.add(amounts.get("incTaxmoney").subtract(AppUtils.toBigDecimal(memberInfo.get("preferential"))));
        args.add(AppUtils.toBigDecimal(memberInfo.get("pointmoney")).doubleValue());

        StringBuilder detailsBuilder = new StringBuilder();
        for (int i = start; i < end; i++) {
            // Each kept item adds id, gift flag, amount, special flag and quantity; quantity is 数量
            // × 换算率, e.g. 2 × 12 = 24.
            T item = items.get(i);
            // 计算实际数量
            BigDecimal actualQty = AppUtils.toBigDecimal(item.getItem("数量"))
                    .multiply(AppUtils.toBigDecimal(item.getItem("换算率")));

            // 跳过赠品、ListID为负或数量不为正的商品
            if (AppUtils.toBoolean(item.getItem("赠品")) || AppUtils.toInt(item.getItem("ListID")) < 0
                    || actualQty.compareTo(BigDecimal.ZERO) <= 0) {
                // If every item on a page is skipped, the page sends an empty detail string.
                continue;
            }

            detailsBuilder.append(item.getItem("商品ID")).append(",");
            // Gift rows were skipped above, so this flag is 0 for every row reaching here.
            detailsBuilder.append(AppUtils.toBoolean(item.getItem("赠品")) ? "1" : "0").append(",");
            // 格式化含税金额
            detailsBuilder.append(AppUtils.formatWithScale(item.getItem("含税金额"), StringUtils.AMOUNT_SCALE)).append(",");
            detailsBuilder.append(StringUtils.toText(item.getItem("特价"))
                    .contains("特价") ? "1" : "0").append(",");
            detailsBuilder.append(AppUtils.formatWithScale(actualQty, StringUtils.PRICE_SCALE)).append(";");
        }
        if (detailsBuilder.length() > 0) {
            // Removes the semicolon after the last item.
            detailsBuilder.deleteCharAt(detailsBuilder.length() - 1);
        }
        args.add(detailsBuilder.toString());
        args.add(BaseApplication.getUserID());

        return httpClient.request(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 303, new FormRequestBody(args));
    }

    /**
     * 主要入口方法：验证会员与商品信息后分批请求并累加积分
     */
    public void submitOrder() {
        // 验证会员信息是否存在
        if (memberInfo == null) {
            // No request is made when the member or the item list is missing.
            showError("会员卡为空，请先选择会员卡");
            return;
        }
        // 验证商品列表是否为空
        if (items == null || items.size() == 0) {
            showError("商品为空，请先选择商品");
            return;
        }
        // 计算购物车金额汇总
        amounts = AppUtils.summarizeSales(items);
        // 计算总页数
        int pages = items.size() / PAGE_SIZE + (items.size() % PAGE_SIZE == 0 ? 0 : 1);
        // 执行异步数据获取和处理流程
        FlowWarp.range(0, pages).concatMap(this::getPage).map(OrderCartPresenter::extractPoints).reduce(OrderCartPresenter::addAmounts).flowOn(SchedulerProvider.io()).subscribe(executor.mainThread(), this::showTotal, this::onLoadError);
    }

    /**
     * 设置商品列表
     *
     * @param items 商品列表
     */
    public void setItems(List<T> items) {
        // Keeps the caller's list itself, so later edits to it affect the next submitOrder.
        this.items = items;
    }

    /**
     * 设置会员信息
     *
     * @param memberInfo 会员信息映射表
     */
    public void setMemberInfo(Map<String, Object> memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * 显示错误信息的抽象方法，需要子类实现
     *
     * @param message 错误信息
     */
    public abstract void showError(String message);

    /**
     * 显示总积分的抽象方法，需要子类实现
     *
     * @param rewardPoints 总积分
     */
    public abstract void showTotal(double rewardPoints);
}
