/*
 * Immutable holder for one detail list's totals. The nine-argument constructor sets payableCosts
 * to zero. The one-argument constructor keeps only number and zeroes every other field, including
 * count, and EMPTY is that form with number zero. No constructor checks for null: a null passed in
 * is stored as is, and toString prints it as "null".
 */
package entry;

import java.math.BigDecimal;

/**
 * 单据一个明细列表的合计：数量、金额、折后金额、含税金额、赠品金额、成本金额、运费税金、验货数量、条目数、应计成本费用。
 * 字段顺序与 R.string.calculate 查询的列顺序一致（SqlCacheDataBaseHelper 按列序构造）。
 */
public class BillAmounts {

    /** 空列表的合计：全部为 0 */
    public static final BillAmounts EMPTY = new BillAmounts(BigDecimal.ZERO);

    private final BigDecimal number;
    private final BigDecimal totalMoney;
    private final BigDecimal totalDisMoney;
    private final BigDecimal taxMoney;
    private final BigDecimal gitsMoney;
    private final BigDecimal costAmounts;
    private final BigDecimal taxAmounts;
    private final BigDecimal checkNumber;
    /**
     * A plain int row count, unlike the other totals; both short constructors set it to 0.
     */
    private final int count;
    /**
     * Kept apart from costAmounts and read back through getCostAmounts, while costAmounts is read
     * through getCostMoney.
     */
    private final BigDecimal payableCosts;

    /**
     * @param number        数量合计
     * @param totalMoney    金额（折前）合计
     * @param totalDisMoney 折后金额合计
     * @param taxMoney      含税金额（成交金额）合计
     * @param gitsMoney     赠品的含税金额合计
     * @param costAmounts   成本金额合计
     * @param taxAmounts    运费税金合计
     * @param checkNumber   验货数量合计
     * @param count         条目数
     */
    public BillAmounts(BigDecimal number, BigDecimal totalMoney, BigDecimal totalDisMoney, BigDecimal taxMoney,
                       BigDecimal gitsMoney, BigDecimal costAmounts, BigDecimal taxAmounts, BigDecimal checkNumber,
                       int count) {
        // Delegates with ZERO so that callers who have no payable cost total still get a non-null
        // payableCosts.
        this(number, totalMoney, totalDisMoney, taxMoney, gitsMoney, costAmounts, taxAmounts, checkNumber, count, BigDecimal.ZERO);
    }

    /** @param payableCosts 应计成本费用合计（成本费用合计，purchase bills spread it over their lines） */
    public BillAmounts(BigDecimal number, BigDecimal totalMoney, BigDecimal totalDisMoney, BigDecimal taxMoney,
                       BigDecimal gitsMoney, BigDecimal costAmounts, BigDecimal taxAmounts, BigDecimal checkNumber,
                       int count, BigDecimal payableCosts) {
        this.payableCosts = payableCosts;
        this.number = number;
        this.totalMoney = totalMoney;
        this.totalDisMoney = totalDisMoney;
        this.taxMoney = taxMoney;
        this.gitsMoney = gitsMoney;
        this.costAmounts = costAmounts;
        this.taxAmounts = taxAmounts;
        this.checkNumber = checkNumber;
        this.count = count;
    }

    /** 只有数量合计（分摊权重）的合计，其余为 0 */
    public BillAmounts(BigDecimal number) {
        // Example: new BillAmounts(new BigDecimal("5")) gives number 5, count 0 and zero for every
        // money field and payableCosts, through two delegations.
        this(number, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, 0);
    }

    public BigDecimal getNumber() {
        return number;
    }

    public BigDecimal getTotalMoney() {
        return totalMoney;
    }

    public BigDecimal getTotalDisMoney() {
        return totalDisMoney;
    }

    public BigDecimal getTaxMoney() {
        return taxMoney;
    }

    public BigDecimal getGitsMoney() {
        return gitsMoney;
    }

    /** 应计成本费用合计（the bill's 成本费用合计, cost_tatalmoney） */
    public BigDecimal getCostAmounts() {
        // Returns payableCosts, not the costAmounts field, despite the name; getCostMoney returns
        // costAmounts.
        return payableCosts;
    }

    /** 成本金额合计 */
    public BigDecimal getCostMoney() {
        return costAmounts;
    }

    public BigDecimal getTaxAmounts() {
        return taxAmounts;
    }

    public BigDecimal getCheckNumber() {
        return checkNumber;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        // Prints fields under their field names, so costAmounts here is the cost money total and
        // payableCosts is printed separately at the end.
        return "BillAmounts(number=" + number + ", totalMoney=" + totalMoney + ", totalDisMoney=" + totalDisMoney
                + ", taxMoney=" + taxMoney + ", gitsMoney=" + gitsMoney + ", costAmounts=" + costAmounts
                + ", taxAmounts=" + taxAmounts + ", checkNumber=" + checkNumber + ", count=" + count + ", payableCosts=" + payableCosts + ")";
    }
}
