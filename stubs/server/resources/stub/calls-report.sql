-- SQL of the Calls of the "report" part (see calls.sql for the form).

-- Call 41
-- Daily figures (IndexFragment.loadSummary): (uid, date) -> 项目, 数值: eight rows in the order of
-- the screen's fields (gross profit and its rate, receipts less payments and their ratio, sales and
-- the sales-to-stock ratio, purchases and the purchase-to-sales ratio), from the posted bills of
-- the date. Names with 率 / 比 are ratios (the app shows them ×100 %).
WITH p (UserID, 日期) AS (SELECT ?, ?),
f AS (
    SELECT coalesce((SELECT sum(r.金额) FROM 报表明细 r WHERE r.单据类型ID = 1 AND r.单据日期 = p.日期), 0) AS 销售额,
           coalesce((SELECT sum(r.成本金额) FROM 报表明细 r WHERE r.单据类型ID = 1 AND r.单据日期 = p.日期), 0) AS 销售成本,
           coalesce((SELECT sum(r.金额) FROM 报表明细 r WHERE r.单据类型ID = 0 AND r.单据日期 = p.日期), 0) AS 进货额,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f JOIN 单据 b ON b.单据ID = f.单据ID
                     WHERE f.收付类型 = '收款' AND b.单据状态 = '已过账' AND b.单据日期 = p.日期), 0) AS 收入,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f JOIN 单据 b ON b.单据ID = f.单据ID
                     WHERE f.收付类型 = '付款' AND b.单据状态 = '已过账' AND b.单据日期 = p.日期), 0) AS 支出,
           coalesce((SELECT sum(k.实际数量 * k.成本价) FROM 库存 k), 0) AS 库存金额
    FROM p)
SELECT '毛利' AS 项目, round(销售额 - 销售成本, 2) AS 数值 FROM f
UNION ALL SELECT '毛利率', round(coalesce((销售额 - 销售成本) / nullif(销售额, 0), 0), 4) FROM f
UNION ALL SELECT '收支差额', round(收入 - 支出, 2) FROM f
UNION ALL SELECT '收支比', round(coalesce(收入 / nullif(支出, 0), 0), 4) FROM f
UNION ALL SELECT '销售额', round(销售额, 2) FROM f
UNION ALL SELECT '销存比', round(coalesce(销售额 / nullif(库存金额, 0), 0), 4) FROM f
UNION ALL SELECT '进货额', round(进货额, 2) FROM f
UNION ALL SELECT '进货销售比', round(coalesce(进货额 / nullif(销售额, 0), 0), 4) FROM f;

-- Call 30
-- Daily sales (DailySalesList, ListItemDetail, CustomerReportFragment mode 8): (pageSize, keyword,
-- date, queryType, getType, uid). The posted sales of the date grouped by goods (getType 0 / 1),
-- customer (2) or bill (3): [0] name, [1] code, [2] sales, [5] cost, [6] the row's key. A keyword
-- (a row's key) narrows to that goods / customer / bill and lists its bill lines, read by
-- ListItemDetail as [0] bill, [1] date, [7] goods, [8] quantity, [9] unit, [10] price,
-- [11] / [12] spec / model, [15] amount.
WITH p (页大小, 关键字, 日期, 查询类型, 分组, UserID) AS (SELECT ?, ?, ?, ?, ?, ?),
r AS (
    SELECT CASE p.分组 WHEN 2 THEN r.往来单位编码 WHEN 3 THEN r.单据编号 ELSE r.商品编码 END AS 键,
           CASE p.分组 WHEN 2 THEN r.往来单位 WHEN 3 THEN r.单据编号 ELSE r.商品名称 END AS 名,
           r.*, p.关键字 AS 查找
    FROM 报表明细 r, p
    WHERE r.单据类型ID = 1 AND r.单据日期 = p.日期)
SELECT CASE WHEN 查找 = '' THEN 名 ELSE 单据编号 END AS 名称,
       CASE WHEN 查找 = '' THEN 键 ELSE 单据日期 END AS 编号,
       round(sum(金额), 2) AS 销售金额, sum(基本数量) AS 销售数量,
       round(sum(金额) - sum(成本金额), 2) AS 毛利, round(sum(成本金额), 2) AS 销售成本,
       CASE WHEN 查找 = '' THEN 键 ELSE 单据编号 END AS 关键字,
       商品名称, sum(数量) AS 数量, 单位, 单价, 规格, 型号, 往来单位, 单据日期, round(sum(金额), 2) AS 金额
FROM r
WHERE 查找 = '' OR 键 = 查找
GROUP BY CASE WHEN 查找 = '' THEN 键 ELSE ListID END
ORDER BY 销售金额 DESC
LIMIT (SELECT 页大小 FROM p);

-- Call 39
-- Income of a day (IncomeList, ReportListFragment mode 3): (pageSize, page, type, date,
-- statusFilter, uid): the receipts of the posted bills of the date; [3] amount.
WITH p (页大小, 页码, 类型, 日期, 状态, UserID) AS (SELECT ?, ?, ?, ?, ?, ?)
SELECT b.单据编号, coalesce(c.名称, '') AS 客户名称, a.账户名称 AS 账户, f.金额, b.单据日期, b.单据ID AS s_ID
FROM p
JOIN 单据 b ON b.单据日期 = p.日期 AND b.单据状态 = '已过账'
JOIN 单据收付款 f ON f.单据ID = b.单据ID AND f.收付类型 = '收款'
JOIN 账户 a ON a.账户ID = f.账户ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
ORDER BY b.单据ID, a.账户ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 36
-- Expenses of a day (CostDailyList, ReportListFragment mode 5): (pageSize, page, 0, date, type,
-- uid): the posted expense bills (现金费用单 102, 一般费用单 103) of the date per expense item
-- (the bill's 摘要); [1] bills, [3] amount (CostDailyList sums it).
WITH p (页大小, 页码, 零, 日期, 类型, UserID) AS (SELECT ?, ?, ?, ?, ?, ?)
SELECT CASE b.摘要 WHEN '' THEN '其他费用' ELSE b.摘要 END AS 费用项目, count(*) AS 笔数,
       min(b.单据ID) AS s_ID, round(sum(b.金额), 2) AS 金额
FROM p JOIN 单据 b ON b.单据日期 = p.日期 AND b.单据状态 = '已过账' AND b.单据类型ID IN (102, 103)
GROUP BY 1
ORDER BY 金额 DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 19
-- Today's receipts (TodayIncome Callno 19, CustomerReportFragment mode 6): (pageSize, page,
-- keyword, orderName, accountNo, date, listType, uid) -> per partner: [0] 客户名称, [1] amount.
WITH p (页大小, 页码, 关键字, 单据名, 账户, 日期, 类型, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?)
SELECT coalesce(c.名称, '(无往来单位)') AS 客户名称, round(sum(f.金额), 2) AS 收款金额, count(DISTINCT b.单据ID) AS 单据数,
       min(b.单据ID) AS s_ID
FROM p
JOIN 单据 b ON b.单据日期 = p.日期 AND b.单据状态 = '已过账'
JOIN 单据收付款 f ON f.单据ID = b.单据ID AND f.收付类型 = '收款'
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
WHERE coalesce(p.关键字, '') = '' OR coalesce(c.名称, '') LIKE '%' || p.关键字 || '%'
GROUP BY b.往来单位ID
ORDER BY 收款金额 DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 20
-- Today's payments (TodayIncome Callno 20, CustomerReportFragment mode 7): as Call 19 for 付款.
WITH p (页大小, 页码, 关键字, 单据名, 账户, 日期, 类型, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?)
SELECT coalesce(c.名称, '(无往来单位)') AS 客户名称, round(sum(f.金额), 2) AS 付款金额, count(DISTINCT b.单据ID) AS 单据数,
       min(b.单据ID) AS s_ID
FROM p
JOIN 单据 b ON b.单据日期 = p.日期 AND b.单据状态 = '已过账'
JOIN 单据收付款 f ON f.单据ID = b.单据ID AND f.收付类型 = '付款'
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
WHERE coalesce(p.关键字, '') = '' OR coalesce(c.名称, '') LIKE '%' || p.关键字 || '%'
GROUP BY b.往来单位ID
ORDER BY 付款金额 DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 21
-- Today's sales bills (TodaySalePur Callno 21): (pageSize, page, accountNo, ordersNo, accountName,
-- date, filterType, uid, billType -1 = all) -> [5] amount, [6] quantity (base units).
WITH p (页大小, 页码, 编码, 编号, 名称, 日期, 过滤, UserID, 类型) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT r.单据编号, r.单据日期, r.往来单位 AS 客户名称, r.经手人, r.单据类型, round(sum(r.金额), 2) AS 金额,
       sum(r.基本数量) AS 数量, r.单据ID AS s_ID
FROM p JOIN 报表明细 r ON r.单据日期 = p.日期 AND r.单据类型ID IN (1, 4, 14)
WHERE (p.类型 < 0 OR r.单据类型ID = p.类型)
  AND r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND r.往来单位编码 LIKE '%' || coalesce(p.编码, '') || '%'
  AND r.往来单位 LIKE '%' || coalesce(p.名称, '') || '%'
GROUP BY r.单据ID
ORDER BY r.单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 22
-- Today's purchase bills (TodaySalePur Callno 22, CustomerReportFragment mode 9): as Call 21 for
-- the purchase bills (0 进货单, 3 进货退货单).
WITH p (页大小, 页码, 编码, 编号, 名称, 日期, 过滤, UserID, 类型) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT r.单据编号, r.单据日期, r.往来单位 AS 供应商名称, r.经手人, r.单据类型, round(sum(r.金额), 2) AS 金额,
       sum(r.基本数量) AS 数量, r.单据ID AS s_ID
FROM p JOIN 报表明细 r ON r.单据日期 = p.日期 AND r.单据类型ID IN (0, 3)
WHERE (p.类型 < 0 OR r.单据类型ID = p.类型)
  AND r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND r.往来单位编码 LIKE '%' || coalesce(p.编码, '') || '%'
  AND r.往来单位 LIKE '%' || coalesce(p.名称, '') || '%'
GROUP BY r.单据ID
ORDER BY r.单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 16
-- Cash and bank records of a day (CashList): (pageSize, page, filter, date, orderTypeId, uid):
-- per posted bill with payments, received minus paid: [2] amount, [3] cash, [4] bank card,
-- [5] cheque (none kept), [6] other accounts.
WITH p (页大小, 页码, 过滤, 日期, 类型, UserID) AS (SELECT ?, ?, ?, ?, ?, ?),
m AS (
    SELECT b.单据ID, b.单据编号, t.名称 AS 单据类型, a.账户类型,
           CASE f.收付类型 WHEN '付款' THEN -f.金额 ELSE f.金额 END AS 金额
    FROM p
    JOIN 单据 b ON b.单据日期 = p.日期 AND b.单据状态 = '已过账'
    JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
    JOIN 单据收付款 f ON f.单据ID = b.单据ID
    JOIN 账户 a ON a.账户ID = f.账户ID
    WHERE (coalesce(p.类型, -1) <= 0 OR b.单据类型ID = p.类型)
      AND b.单据编号 LIKE '%' || coalesce(p.过滤, '') || '%')
SELECT 单据编号, 单据类型, round(sum(金额), 2) AS 金额,
       round(sum(CASE 账户类型 WHEN '现金' THEN 金额 ELSE 0 END), 2) AS 现金,
       round(sum(CASE 账户类型 WHEN '银行' THEN 金额 ELSE 0 END), 2) AS 刷卡,
       0 AS 支票,
       round(sum(CASE WHEN 账户类型 NOT IN ('现金', '银行') THEN 金额 ELSE 0 END), 2) AS 其他,
       单据ID AS s_ID
FROM m
GROUP BY 单据ID
ORDER BY 单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 106
-- Own performance (LedgerFragment, 本人业绩): (pageSize, page, date, staffId, uid): the posted
-- sales bills of the date handled by the operator's employee: [3] sales, [4] returns, [5] net.
WITH p (页大小, 页码, 日期, 职员ID, UserID) AS (SELECT ?, ?, ?, ?, ?)
SELECT r.单据日期, r.单据编号, r.往来单位,
       round(sum(CASE WHEN r.单据类型ID = 1 THEN r.金额 ELSE 0 END), 2) AS 销售金额,
       round(sum(CASE WHEN r.单据类型ID = 4 THEN r.金额 ELSE 0 END), 2) AS 退货金额,
       round(sum(CASE WHEN r.单据类型ID = 4 THEN -r.金额 ELSE r.金额 END), 2) AS 净销售额
FROM p JOIN 报表明细 r ON r.单据日期 = p.日期 AND r.单据类型ID IN (1, 4) AND r.职员ID = p.职员ID
GROUP BY r.单据ID
ORDER BY r.单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 54
-- General ledger of receivables per customer (LedgerFragment 总账, filter 客户名称 and dates):
-- (customerName, pageSize, page, uid, startDate, endDate): per partner the posted sales of the
-- range: [0] code (the key of its detail), [2] customer, [3] sales, [4] receivable (sales less
-- received), [5] returns, [6] gross profit.
WITH p (客户名称, 页大小, 页码, UserID, 起始日期, 结束日期) AS (SELECT ?, ?, ?, ?, ?, ?),
b AS (
    SELECT b.*, coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID AND f.收付类型 = '收款'), 0) AS 实收,
           coalesce((SELECT sum(r.成本金额) FROM 报表明细 r WHERE r.单据ID = b.单据ID), 0) AS 成本
    FROM p JOIN 单据 b ON b.单据类型ID IN (1, 4) AND b.单据状态 = '已过账'
        AND b.单据日期 >= p.起始日期 AND b.单据日期 <= p.结束日期)
SELECT c.往来单位编码, count(*) AS 单据数, c.名称 AS 客户名称,
       round(sum(CASE WHEN b.单据类型ID = 1 THEN b.金额 ELSE 0 END), 2) AS 销售金额,
       round(sum(CASE WHEN b.单据类型ID = 4 THEN b.实收 - b.金额 ELSE b.金额 - b.实收 END), 2) AS 本期应收,
       round(sum(CASE WHEN b.单据类型ID = 4 THEN b.金额 ELSE 0 END), 2) AS 退货金额,
       round(sum(CASE WHEN b.单据类型ID = 4 THEN b.成本 - b.金额 ELSE b.金额 - b.成本 END), 2) AS 毛利
FROM b JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID, p
WHERE c.名称 LIKE '%' || coalesce(p.客户名称, '') || '%'
GROUP BY b.往来单位ID
ORDER BY 销售金额 DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 42
-- Goods ranking (GoodsRankFragment: count 1; RankingMore: 5): (count, now, uid). For today (今日)
-- and this month (本月) the goods of the posted sales ranked by amount (销售金额最大) and by gross
-- profit (毛利最大), the first `count` of each: [0] period, [1] ranking, [3] goods, [4] quantity,
-- [5] amount or profit.
WITH p (名次数, 时间, UserID) AS (SELECT ?, ?, ?),
per (期间, 起, 止) AS (
    SELECT '今日', date(时间), date(时间) FROM p
    UNION ALL SELECT '本月', date(时间, 'start of month'), date(时间) FROM p),
g AS (
    SELECT per.期间, r.商品编码, r.商品名称, sum(r.基本数量) AS 数量, round(sum(r.金额), 2) AS 金额,
           round(sum(r.金额) - sum(r.成本金额), 2) AS 毛利
    FROM per JOIN 报表明细 r ON r.单据类型ID = 1 AND r.单据日期 BETWEEN per.起 AND per.止
    GROUP BY per.期间, r.商品ID),
t AS (
    SELECT 期间, '销售金额最大' AS 排行类型, 商品编码, 商品名称, 数量, 金额 AS 值 FROM g
    UNION ALL SELECT 期间, '毛利最大', 商品编码, 商品名称, 数量, 毛利 FROM g),
k AS (SELECT t.*, row_number() OVER (PARTITION BY 期间, 排行类型 ORDER BY 值 DESC, 商品编码) AS 名次 FROM t)
SELECT k.期间, k.排行类型, k.商品编码, k.商品名称, k.数量, k.值 AS 金额, k.名次
FROM k, p
WHERE k.名次 <= p.名次数
ORDER BY k.期间 = '本月', k.排行类型 DESC, k.名次;

-- Call 131
-- Goods sales ranking (GoodsSalesRankingFragment): (pageSize, page, startDate, endDate, partnerId,
-- stockId, departId, staffId, uid, flag3, flag4 (only goods with a quantity), filterType,
-- filterText, targetType, dateType, positions, '', filterBills, branchId): the posted sales of the
-- range per goods by amount, then a totals row (none when no goods).
WITH p (页大小, 页码, 起始日期, 结束日期, 单位, 仓库, 部门, 职员, UserID, 标志3, 标志4, 过滤类型, 过滤, 对象, 日期类型, 列, 空, 单据, 机构)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
g AS (
    SELECT r.商品ID AS ProdId, r.商品名称, r.商品编码, r.规格, r.型号, sum(r.基本数量) AS 数量, 0 AS 赠送数量,
           round(sum(r.成本金额) / nullif(1.0 * sum(r.基本数量), 0), 4) AS 成本均价,
           round(sum(r.金额) / nullif(1.0 * sum(r.基本数量), 0), 4) AS 平均售价,
           round(sum(r.金额), 2) AS 金额, 0 AS 赠送金额, round(sum(r.金额) - sum(r.成本金额), 2) AS 毛利,
           round((sum(r.金额) - sum(r.成本金额)) / nullif(1.0 * sum(r.金额), 0), 4) AS 毛利率
    FROM p JOIN 报表明细 r ON r.单据类型ID = 1 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (coalesce(p.单位, 0) = 0 OR r.往来单位ID = p.单位)
      AND (coalesce(p.仓库, 0) = 0 OR r.仓库ID = p.仓库)
      AND (coalesce(p.职员, 0) = 0 OR r.职员ID = p.职员)
      AND (coalesce(p.过滤, '') = '' OR r.商品名称 LIKE '%' || p.过滤 || '%' OR r.商品编码 LIKE '%' || p.过滤 || '%')
    GROUP BY r.商品ID),
pg AS (SELECT * FROM g ORDER BY 金额 DESC, 商品编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 商品名称, 商品编码, 规格, 型号, 数量, 赠送数量, 成本均价, 平均售价, 金额, 赠送金额, 毛利, 毛利率, ProdId
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT 0, '合计', '', '', '', sum(数量), 0, NULL, NULL, round(sum(金额), 2), 0, round(sum(毛利), 2),
                            round(sum(毛利) / nullif(1.0 * sum(金额), 0), 4), 1 FROM g)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 金额 DESC;

-- Call 93
-- Sales detail (StatisticFragment, tile xs): (orderNo, goodsId, partnerId, stockId, staffId,
-- startDate, endDate, uid, pageSize, page, trayId, departId, branchIds, filterBills): the lines of
-- the posted sales (1) and sales returns (4, negative) of the range, then a totals row (every page,
-- an empty one too: StatisticFragment takes the last row as the totals).
WITH p (编号, 商品, 单位, 仓库, 职员, 起始日期, 结束日期, UserID, 页大小, 页码, 货位, 部门, 机构, 单据)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.单据编号, r.单据类型, r.往来单位, r.仓库, r.商品名称, r.商品编码, r.规格, r.型号,
           CASE r.单据类型ID WHEN 4 THEN -r.基本数量 ELSE r.基本数量 END AS 数量, 0 AS 赠送数量,
           round(r.金额 / nullif(1.0 * r.基本数量, 0), 4) AS 单价,
           round(r.金额 / nullif(1.0 * r.基本数量, 0), 4) AS 折后单价, 1 AS 折扣, CASE r.单据类型ID WHEN 4 THEN -r.金额 ELSE r.金额 END AS 金额,
           CASE r.单据类型ID WHEN 4 THEN -r.成本金额 ELSE r.成本金额 END AS 销售成本, r.ListID
    FROM p JOIN 报表明细 r ON r.单据类型ID IN (1, 4) AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
      AND (coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品)
      AND (coalesce(p.单位, 0) = 0 OR r.往来单位ID = p.单位)
      AND (coalesce(p.仓库, 0) = 0 OR r.仓库ID = p.仓库)
      AND (coalesce(p.职员, 0) = 0 OR r.职员ID = p.职员)),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 单据类型, 往来单位, 仓库, 商品名称, 商品编码, 规格, 型号, 数量, 赠送数量, 单价, 折后单价, 折扣,
       金额, 销售成本, 毛利, 毛利率
FROM (SELECT pg.*, round(金额 - 销售成本, 2) AS 毛利, round((金额 - 销售成本) / nullif(金额, 0), 4) AS 毛利率, 0 AS 序 FROM pg
      UNION ALL
      SELECT '合计', '', '', '', '', '', '', '', '', coalesce(sum(数量), 0), 0, NULL, NULL, NULL, round(total(金额), 2),
             round(total(销售成本), 2), 0, round(total(金额) - total(销售成本), 2),
             round((sum(金额) - sum(销售成本)) / nullif(sum(金额), 0), 4), 1 FROM l)
ORDER BY 序, 单据日期, 单据编号;

-- Call 180
-- Sales receipt summary per customer (ReportFragment, tile xsskhz): (20, page, startDate, endDate,
-- staffId, partnerId, stockId, uid): the posted sales of the range per customer with what was
-- received on them, then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 职员, 单位, 仓库, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?),
b AS (
    SELECT b.单据ID, b.往来单位ID, b.金额,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID AND f.收付类型 = '收款'), 0) AS 实收
    FROM p JOIN 单据 b ON b.单据类型ID = 1 AND b.单据状态 = '已过账' AND b.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
      AND (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
      AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库)),
c AS (
    SELECT c.名称 AS 客户名称, c.往来单位编码 AS 客户编码, round(sum(b.金额), 2) AS 销售金额, round(sum(b.实收), 2) AS 实收金额,
           round(sum(b.金额 - b.实收), 2) AS 欠款金额, 0 AS 整单优惠, round(sum(b.金额), 2) AS 含税金额
    FROM b JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    GROUP BY b.往来单位ID),
pg AS (SELECT * FROM c ORDER BY 销售金额 DESC, 客户编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 序号, 客户名称, 客户编码, 销售金额, 实收金额, 欠款金额, 整单优惠, 含税金额
FROM (SELECT row_number() OVER (ORDER BY 销售金额 DESC, 客户编码) AS 序号, pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', round(sum(销售金额), 2), round(sum(实收金额), 2), round(sum(欠款金额), 2), 0,
                            round(sum(含税金额), 2), 1 FROM c)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 销售金额 DESC;

-- Call 192
-- Purchases per staff (StaffPurchaseStatFragment, tile zycgjh): (pageSize, page, startDate,
-- endDate, goodsId, stockId, partnerId, departId, 0, 0, 0, staffId, showDisabled, billTypes,
-- search, uid): the posted purchase bills (0, returns 3 negative) of the range per staff, then a
-- totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 商品, 仓库, 单位, 部门, 零1, 零2, 零3, 职员, 停用, 类型, 搜索, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.职员ID, r.单据ID, CASE r.单据类型ID WHEN 3 THEN -1 ELSE 1 END AS 向, r.基本数量, r.金额, r.成本金额
    FROM p JOIN 报表明细 r ON r.单据类型ID IN (0, 3) AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品)
      AND (coalesce(p.仓库, 0) = 0 OR r.仓库ID = p.仓库)
      AND (coalesce(p.单位, 0) = 0 OR r.往来单位ID = p.单位)
      AND (coalesce(p.职员, 0) = 0 OR r.职员ID = p.职员)),
s AS (
    SELECT e.职员编码, e.职员名称, count(DISTINCT l.单据ID) AS 进货次数, sum(向 * 基本数量) AS 入库数量,
           round(sum(向 * 金额), 2) AS 入库金额, sum(向 * 基本数量) AS 进货数量,
           round(sum(向 * 金额) / nullif(1.0 * sum(向 * 基本数量), 0), 4) AS 进货均价, round(sum(向 * 金额), 2) AS 进货金额,
           round(sum(向 * 金额) / nullif(1.0 * sum(向 * 基本数量), 0), 4) AS 含税均价, round(sum(向 * 金额), 2) AS 价税合计,
           0 AS 获赠数量, 0 AS 获赠金额, 0 AS 税额,
           round(sum(向 * 金额) / nullif(1.0 * sum(向 * 基本数量), 0), 4) AS 成本均价, round(sum(向 * 金额), 2) AS 成本金额,
           '' AS 速记码
    FROM l JOIN 职员 e ON e.职员ID = l.职员ID, p
    WHERE coalesce(p.搜索, '') = '' OR e.职员名称 LIKE '%' || p.搜索 || '%' OR e.职员编码 LIKE '%' || p.搜索 || '%'
    GROUP BY l.职员ID),
pg AS (SELECT * FROM s ORDER BY 进货金额 DESC, 职员编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 职员编码, 职员名称, 进货次数, 入库数量, 入库金额, 进货数量, 进货均价, 进货金额, 含税均价, 价税合计, 获赠数量, 获赠金额,
       税额, 成本均价, 成本金额, 速记码
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', sum(进货次数), sum(入库数量), round(sum(入库金额), 2), sum(进货数量), NULL,
                            round(sum(进货金额), 2), NULL, round(sum(价税合计), 2), 0, 0, 0, NULL, round(sum(成本金额), 2), '', 1 FROM s)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 进货金额 DESC;

-- Call 173
-- Partner receivables and payables (FinanceStatisticActivity as PayableStatisticFragment, tile
-- dwysyf): (pageSize, page, startDate, endDate, partnerId, staffId, '-1', showDisabled, targetType,
-- dateType, 1, showZero, uid, 0, 0, branchId). Per settlement partner, from the posted bills: sales
-- (1) and purchase returns (3) add to what is receivable / payable, purchases (0) and sales returns
-- (4) the other way; receipts and payments on them settle it. Before the range (期前), in it (本期)
-- and at its end (期末); then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 单位, 职员, 负一, 停用, 对象, 日期类型, 一, 显示零, UserID, 零1, 零2, 机构)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
m AS (
    SELECT coalesce(c.结算单位ID, c.往来单位ID) AS 结算ID, b.单据日期 < p.起始日期 AS 期前,
           CASE b.单据类型ID WHEN 1 THEN b.金额 WHEN 4 THEN -b.金额 ELSE 0 END AS 应收,
           CASE b.单据类型ID WHEN 0 THEN b.金额 WHEN 3 THEN -b.金额 ELSE 0 END AS 应付,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID AND f.收付类型 = '收款'), 0) AS 收,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID AND f.收付类型 = '付款'), 0) AS 付
    FROM p JOIN 单据 b ON b.单据状态 = '已过账' AND b.单据日期 <= p.结束日期 AND b.单据类型ID IN (0, 1, 3, 4)
    JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    WHERE (coalesce(p.单位, 0) = 0 OR coalesce(c.结算单位ID, c.往来单位ID) = p.单位)
      AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)),
s AS (
    SELECT c.往来单位编码 AS 结算单位编码, c.名称 AS 结算单位名称,
           round(sum(CASE WHEN 期前 THEN 应收 - 收 ELSE 0 END), 2) AS 期前应收款,
           round(sum(CASE WHEN 期前 THEN 应付 - 付 ELSE 0 END), 2) AS 期前应付款,
           round(sum(CASE WHEN 期前 THEN 0 ELSE 应收 END), 2) AS 本期应收款,
           round(sum(CASE WHEN 期前 THEN 0 ELSE 收 END), 2) AS 本期已收款,
           round(sum(CASE WHEN 期前 THEN 0 ELSE 付 END), 2) AS 本期已付款,
           round(sum(CASE WHEN 期前 THEN 0 ELSE 应付 END), 2) AS 本期应付款,
           round(sum(应收 - 收), 2) AS 期末应收款, round(sum(应付 - 付), 2) AS 期末应付款,
           c.往来单位编码 AS 编码, c.速记码, c.联系人, c.手机 AS 移动电话, c.联系电话, c.地址
    FROM m JOIN 往来单位 c ON c.往来单位ID = m.结算ID
    GROUP BY m.结算ID),
v AS (SELECT s.* FROM s, p WHERE p.显示零 = 1 OR 期末应收款 <> 0 OR 期末应付款 <> 0 OR 本期应收款 <> 0 OR 本期应付款 <> 0),
pg AS (SELECT * FROM v ORDER BY 结算单位编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 结算单位编码, 结算单位名称, 期前应收款, 期前应付款, 本期应收款, 本期已收款, 本期已付款, 本期应付款, 期末应收款, 期末应付款,
       编码, 速记码, 联系人, 移动电话, 联系电话, 地址
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', round(sum(期前应收款), 2), round(sum(期前应付款), 2), round(sum(本期应收款), 2),
                            round(sum(本期已收款), 2), round(sum(本期已付款), 2), round(sum(本期应付款), 2),
                            round(sum(期末应收款), 2), round(sum(期末应付款), 2), '', '', '', '', '', '', 1 FROM v)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 结算单位编码;

-- Call 177
-- Sales reconciliation (OrderStatisticFragment, tile xsdzcx): (pageSize, page, startDate, endDate,
-- partnerId, settleId, staffId, 0, billState, auditState, orderNo, notes, additional, reconciled,
-- partly, not reconciled (1/0), 1, uid). Empty dates (the list opened without a form) bound nothing. The posted sales bills (1, returns 4 negative) of the range
-- with what was received on them: settled in full (已对账), in part (部分对账) or not (未对账);
-- then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 单位, 结算, 职员, 零, 状态, 审核, 编号, 摘要, 附加, 已对, 部分, 未对, 一, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
b AS (
    SELECT b.*, CASE b.单据类型ID WHEN 4 THEN -1 ELSE 1 END AS 向,
           coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 结算
    FROM p JOIN 单据 b ON b.单据类型ID IN (1, 4) AND b.单据状态 = '已过账'
        AND (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期) AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
    WHERE (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
      AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
      AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
      AND b.摘要 LIKE '%' || coalesce(p.摘要, '') || '%'
      AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'),
l AS (
    SELECT c.名称 AS 往来单位, b.单据日期, b.单据编号, t.名称 AS 单据类型, coalesce(e.职员名称, '') AS 经手人,
           coalesce(d.部门名称, '') AS 部门,
           向 * coalesce((SELECT sum(r.基本数量) FROM 报表明细 r WHERE r.单据ID = b.单据ID), 0) AS 数量,
           (SELECT count(*) FROM 单据收付款 f WHERE f.单据ID = b.单据ID) AS 结算次数,
           CASE WHEN b.结算 >= b.金额 THEN '已结算' WHEN b.结算 > 0 THEN '部分结算' ELSE '未结算' END AS 结算状态,
           coalesce((SELECT group_concat(a.账户名称) FROM 单据收付款 f JOIN 账户 a ON a.账户ID = f.账户ID WHERE f.单据ID = b.单据ID), '') AS 结算方式,
           向 * b.金额 AS 金额, 向 * b.结算 AS 结算金额, 向 * (b.金额 - b.结算) AS 未结算金额, 0 AS 优惠金额,
           c.名称 AS 结算单位, b.摘要 AS 单据摘要, b.附加说明,
           CASE WHEN b.结算 >= b.金额 THEN '已对账' WHEN b.结算 > 0 THEN '部分对账' ELSE '未对账' END AS 对账状态,
           c.往来单位编码 AS 结算单位编码, c.往来单位编码
    FROM b JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    LEFT JOIN 职员 e ON e.职员ID = b.职员ID LEFT JOIN 部门 d ON d.部门ID = e.部门ID, p
    WHERE (p.已对 = 1 AND b.结算 >= b.金额) OR (p.部分 = 1 AND b.结算 > 0 AND b.结算 < b.金额) OR (p.未对 = 1 AND b.结算 = 0)),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 往来单位, 单据日期, 单据编号, 单据类型, 经手人, 部门, 数量, 结算次数, 结算状态, 结算方式, 金额, 结算金额, 未结算金额, 优惠金额,
       结算单位, 单据摘要, 附加说明, 对账状态, 结算单位编码, 往来单位编码
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', sum(数量), sum(结算次数), '', '', round(sum(金额), 2), round(sum(结算金额), 2),
                            round(sum(未结算金额), 2), 0, '', '', '', '', '', '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 单据日期, 单据编号;

-- Call 132
-- Sales-order tracking (BillStatisticFragment, tile xsddqcgzb): (pageSize, page, startDate,
-- endDate, partnerId, staffId, status bits, uid): the sales orders (6) of the range with their
-- quantities and what was received on them (no totals row: the screen sums the rows).
WITH p (页大小, 页码, 起始日期, 结束日期, 单位, 职员, 状态, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?)
SELECT b.单据编号 AS 单据编码, b.单据日期, '' AS 单据时间, coalesce(c.名称, '') AS 单位名称, coalesce(e.职员名称, '') AS 经手人,
       b.审核状态 AS 单据状态, '未执行' AS 执行情况, r.数量 AS 订单数量, 0 AS 已执行数量, b.金额 AS 合计金额, b.金额 AS 折后金额,
       0 AS 已执行金额, coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 已回款金额,
       b.金额 - coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 未回款金额,
       0 AS 已执行金额毛利, 0 AS 已执行金额毛利率, 0 AS 订单成交率, b.摘要, b.附加说明, b.单据ID AS s_ID
FROM p
JOIN 单据 b ON b.单据类型ID = 6 AND b.单据日期 BETWEEN p.起始日期 AND p.结束日期
JOIN (SELECT 单据ID, sum(数量) AS 数量 FROM 单据明细 GROUP BY 单据ID) r ON r.单据ID = b.单据ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位) AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
ORDER BY b.单据日期, b.单据编号
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 135
-- Sales-order execution (StatisticReportFragment, tile xsddzxqk): (pageSize, page, startDate,
-- endDate, partnerId, departId, staffId, uid, goodsId, giftOnly, orderNo, 1): the lines of the
-- sales orders (6) of the range, what is still to sell and the stock; then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 单位, 部门, 职员, UserID, 商品, 赠品, 编号, 一) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT b.单据日期, b.单据编号, coalesce(c.往来单位编码, '') AS 往来单位编码, coalesce(c.名称, '') AS 往来单位,
           coalesce(dp.部门名称, '') AS 部门名称, g.商品编码, g.商品名称, g.规格, g.型号, g.产地, n.单位名称 AS 单位, b.交货日期,
           0 AS 已销售金额, d.金额 AS 未销售金额, d.金额 AS 订单含税金额, d.数量 AS 订单数量, 0 AS 已销售数量, d.数量 AS 未销售数量,
           coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = d.商品ID), 0) / u.换算率 AS 库存数量,
           coalesce(e.职员名称, '') AS 经手人, b.摘要 AS 单据摘要, d.ListID
    FROM p
    JOIN 单据 b ON b.单据类型ID = 6 AND b.单据日期 BETWEEN p.起始日期 AND p.结束日期
    JOIN 单据明细 d ON d.单据ID = b.单据ID
    JOIN 商品 g ON g.商品ID = d.商品ID
    JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
    JOIN 计量单位 n ON n.单位ID = d.单位ID
    LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    LEFT JOIN 职员 e ON e.职员ID = b.职员ID
    LEFT JOIN 部门 dp ON dp.部门ID = e.部门ID
    WHERE (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位) AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
      AND (coalesce(p.商品, 0) = 0 OR d.商品ID = p.商品) AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 往来单位编码, 往来单位, 部门名称, 商品编码, 商品名称, 规格, 型号, 产地, 单位, 交货日期, 已销售金额, 未销售金额,
       订单含税金额, 订单数量, 已销售数量, 未销售数量, 库存数量, 经手人, 单据摘要
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', '', '', '', '', '', '', sum(已销售金额), sum(未销售金额), sum(订单含税金额),
                            sum(订单数量), sum(已销售数量), sum(未销售数量), NULL, '', '', 0, 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 单据日期, 单据编号;

-- Call 176
-- Customers without trade (DayOutTimeFragment, warning 客户无交易预警): (20, page, days, uid):
-- customers whose last posted sale is more than `days` days ago (or who never bought). Read by
-- position: [0] code, [1] name, [2] contact, [4] days, [5] receivable, [7] last sale, [8] its amount.
WITH p (页大小, 页码, 天数, UserID) AS (SELECT ?, ?, ?, ?),
c AS (
    SELECT c.*, (SELECT max(b.单据日期) FROM 单据 b WHERE b.往来单位ID = c.往来单位ID AND b.单据类型ID = 1 AND b.单据状态 = '已过账') AS 最近
    FROM 往来单位 c WHERE c.类型 IN (0, 2) AND c.停用 = 0)
SELECT c.往来单位编码 AS 客户编码, c.名称 AS 客户名称, c.联系人, c.联系电话,
       coalesce(CAST(julianday(date('now', 'localtime')) - julianday(c.最近) AS INTEGER), '') AS 未交易天数,
       c.应收余额, c.地址, coalesce(c.最近, '') AS 最近交易日期,
       coalesce((SELECT sum(b.金额) FROM 单据 b WHERE b.往来单位ID = c.往来单位ID AND b.单据类型ID = 1 AND b.单据状态 = '已过账' AND b.单据日期 = c.最近), 0) AS 最近交易金额
FROM c, p
WHERE c.最近 IS NULL OR c.最近 < date('now', 'localtime', '-' || CAST(p.天数 AS INTEGER) || ' days')
ORDER BY 最近交易日期, 客户编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 184
-- Delivery-date warning (DeliveryDateStatFragment): (20, page, days, 0, '', uid, 0): orders (5, 6)
-- due within `days` days or overdue (delivery date of the bill, else of 订单交期); then a totals row.
WITH p (页大小, 页码, 天数, 零, 空, UserID, 零2) AS (SELECT ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT b.单据日期, t.名称 AS 单据类型, b.单据编号, b.审核状态 AS 单据状态, coalesce(c.名称, '') AS 往来单位,
           coalesce(s.名称, '') AS 出库仓库, coalesce(e.职员名称, '') AS 经手人,
           (SELECT sum(d.数量) FROM 单据明细 d WHERE d.单据ID = b.单据ID) AS 订单数量, b.金额 AS 订单金额, b.交期 AS 交货日期,
           '未执行' AS 执行情况,
           max(0, CAST(julianday(date('now', 'localtime')) - julianday(b.交期) AS INTEGER)) AS 超期天数, b.摘要 AS 单据摘要
    FROM p JOIN (SELECT b.*, coalesce(nullif(b.交货日期, ''), (SELECT o.交货日期 FROM 订单交期 o WHERE o.单据ID = b.单据ID), '') AS 交期
                 FROM 单据 b WHERE b.单据类型ID IN (5, 6)) b
        ON b.交期 <> '' AND b.交期 <= date('now', 'localtime', '+' || CAST(p.天数 AS INTEGER) || ' days')
    JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
    LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    LEFT JOIN 仓库 s ON s.仓库ID = b.仓库ID
    LEFT JOIN 职员 e ON e.职员ID = b.职员ID),
pg AS (SELECT * FROM l ORDER BY 交货日期, 单据编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据类型, 单据编号, 单据状态, 往来单位, 出库仓库, 经手人, 订单数量, 订单金额, 交货日期, 执行情况, 超期天数, 单据摘要
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', '', sum(订单数量), round(sum(订单金额), 2), '', '', NULL, '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 交货日期;

-- Branch reports: the branch bills of 机构明细 (schema-report.sql).

-- Call 143
-- Branch requisitions (ReceiptStatisticsFragment, tile jgyhdcx): (pageSize, page, startDate, endDate,
-- orderNo, branchId, 0, departId, staffId, 0, 0, uid): the requisitions (158) of the range; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 编号, 机构, 零1, 部门, 职员, 零2, 零3, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.单据编号, r.单据类型, '总部' AS 发货机构, '未收货' AS 收货状态, sum(r.数量) AS 要货数量, sum(r.金额) AS 要货金额,
           sum(r.金额) AS 含税金额,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 159 AND q.机构ID = r.机构ID AND q.单据日期 = r.单据日期), 0) AS 要货确认数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 159 AND q.机构ID = r.机构ID AND q.单据日期 = r.单据日期), 0) AS 要货确认金额,
           0 AS 收货数量, '已确认' AS 要货确认单状态, sum(r.金额) AS 未预付金额, 0 AS 已预付金额, '' AS 到货日期
    FROM p JOIN 机构明细 r ON r.单据类型ID = 158 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%' AND (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)
    GROUP BY r.单据ID),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 单据类型, 发货机构, 收货状态, 要货数量, 要货金额, 含税金额, 要货确认数量, 要货确认金额, 收货数量, 要货确认单状态, 未预付金额, 已预付金额, 到货日期
FROM (SELECT 单据日期, 单据编号, 单据类型, 发货机构, 收货状态, 要货数量, 要货金额, 含税金额, 要货确认数量, 要货确认金额, 收货数量, 要货确认单状态, 未预付金额, 已预付金额, 到货日期, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', round(sum(要货数量), 2), round(sum(要货金额), 2), round(sum(含税金额), 2), round(sum(要货确认数量), 2), round(sum(要货确认金额), 2), round(sum(收货数量), 2), '', round(sum(未预付金额), 2), round(sum(已预付金额), 2), '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 144
-- Goods × branch requisition statistics (GoodsStatFragment, tile spjgyhtj): (pageSize, page,
-- startDate, endDate, goodsName, shorthand, code, '', branchYh, branchFh, staffId, departId, 1, sortType,
-- states, uid): per goods what the branches asked for, was confirmed, shipped and received; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 名称, 速记码, 编码, 空, 要货机构, 发货机构, 职员, 部门, 一, 排序, 状态, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.商品编码, r.商品名称,
           sum(CASE r.单据类型ID WHEN 158 THEN r.基本数量 ELSE 0 END) AS 要货数量, sum(CASE r.单据类型ID WHEN 159 THEN r.基本数量 ELSE 0 END) AS 确认数量,
           sum(CASE r.单据类型ID WHEN 150 THEN r.基本数量 ELSE 0 END) AS 发货数量, sum(CASE r.单据类型ID WHEN 151 THEN r.基本数量 ELSE 0 END) AS 收货数量,
           0 AS 发货退货数量, 0 AS 发货退货金额, 0 AS 收货退货数量, 0 AS 收货退货金额, r.速记码,
           (SELECT n.单位名称 FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID WHERE u.商品ID = r.商品ID AND u.基本单位 = 1) AS 单位,
           r.规格, r.型号, r.产地, '' AS 条码,
           sum(CASE r.单据类型ID WHEN 158 THEN r.金额 ELSE 0 END) AS 要货金额, sum(CASE r.单据类型ID WHEN 159 THEN r.金额 ELSE 0 END) AS 确认金额,
           sum(CASE r.单据类型ID WHEN 150 THEN r.金额 ELSE 0 END) AS 发货金额, sum(CASE r.单据类型ID WHEN 151 THEN r.金额 ELSE 0 END) AS 收货金额
    FROM p JOIN 机构明细 r ON r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.商品名称 LIKE '%' || coalesce(p.名称, '') || '%' AND r.速记码 LIKE '%' || coalesce(p.速记码, '') || '%'
      AND r.商品编码 LIKE '%' || coalesce(p.编码, '') || '%'
    GROUP BY r.商品ID),
pg AS (SELECT * FROM l ORDER BY 商品编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 商品编码, 商品名称, 要货数量, 确认数量, 发货数量, 收货数量, 发货退货数量, 发货退货金额, 收货退货数量, 收货退货金额, 速记码, 单位, 规格, 型号, 产地, 条码, 要货金额, 确认金额, 发货金额, 收货金额
FROM (SELECT 商品编码, 商品名称, 要货数量, 确认数量, 发货数量, 收货数量, 发货退货数量, 发货退货金额, 收货退货数量, 收货退货金额, 速记码, 单位, 规格, 型号, 产地, 条码, 要货金额, 确认金额, 发货金额, 收货金额, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', round(sum(要货数量), 2), round(sum(确认数量), 2), round(sum(发货数量), 2), round(sum(收货数量), 2), '', '', '', '', '', '', '', '', '', '', round(sum(要货金额), 2), round(sum(确认金额), 2), round(sum(发货金额), 2), round(sum(收货金额), 2), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 146
-- Branch shipment detail (SalesStatisticFragment, tile jgfhmxtj): 25 values (pageSize, page, targetType,
-- dateType, startDate, endDate, orderNo, 1, branchId, stockId, '', departId, 0, uid, staffId, -1, 1, 0, goodsId,
-- '', '', '', trayId, 0, uid): the lines of the shipments (150) of the range; totals row.
WITH p (页大小, 页码, 对象, 日期类型, 起始日期, 结束日期, 编号, 一, 机构, 仓库, 空, 部门, 零, UserID, 职员, 负一, 一2, 零2, 商品, 空2, 空3, 空4, 货位, 零3, UserID2) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期 AS 审核日期, r.单据日期, r.单据编号, r.单据类型, r.机构名称 AS 往来机构名称, r.仓库名称, r.商品名称, r.基本数量 AS 数量,
           (SELECT n.单位名称 FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID WHERE u.商品ID = r.商品ID AND u.基本单位 = 1) AS 单位,
           r.数量 AS 单据数量, r.单位 AS 单据单位, r.单价 AS 单据价格, 100 AS "折扣(%)", 0 AS 赠送数量, r.成本金额, r.金额 AS 折后金额,
           round(r.金额 / (1.0 * r.基本数量), 4) AS 单价, round(r.金额 / (1.0 * r.基本数量), 4) AS 折后单价, r.金额 AS 含税金额, round(r.金额 - r.成本金额, 2) AS 毛利,
           r.摘要 AS 单据摘要, r.ListID
    FROM p JOIN 机构明细 r ON r.单据类型ID = 150 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%' AND (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 审核日期, 单据日期, 单据编号, 单据类型, 往来机构名称, 仓库名称, 商品名称, 数量, 单位, 单据数量, 单据单位, 单据价格, "折扣(%)", 赠送数量, 成本金额, 折后金额, 单价, 折后单价, 含税金额, 毛利, 单据摘要
FROM (SELECT 审核日期, 单据日期, 单据编号, 单据类型, 往来机构名称, 仓库名称, 商品名称, 数量, 单位, 单据数量, 单据单位, 单据价格, "折扣(%)", 赠送数量, 成本金额, 折后金额, 单价, 折后单价, 含税金额, 毛利, 单据摘要, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', '', round(sum(数量), 2), '', round(sum(单据数量), 2), '', '', '', '', round(sum(成本金额), 2), round(sum(折后金额), 2), '', '', round(sum(含税金额), 2), round(sum(毛利), 2), '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 147
-- Branch receipt detail (BillTypeStatisticFragment, tile jgshmxtj): 22 values (pageSize, page, startDate,
-- endDate, orderNo, red, branchId, stockId, '', departId, 0, uid, staffId, billTypes, 1, 1, goodsId, '', '', '',
-- targetType, uid): the lines of the receipts (151) of the range; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 编号, 红冲, 机构, 仓库, 空, 部门, 零, UserID, 职员, 类型, 一, 一2, 商品, 空2, 空3, 空4, 对象, UserID2) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期 AS 审核日期, r.单据日期, r.单据编号, r.单据类型, r.机构名称 AS 往来机构名称, r.仓库名称, r.商品名称, r.基本数量 AS 数量,
           (SELECT n.单位名称 FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID WHERE u.商品ID = r.商品ID AND u.基本单位 = 1) AS 单位,
           r.数量 AS 单据数量, r.单位 AS 单据单位, r.单价 AS 单据价格, 0 AS 赠送数量, r.成本金额, r.金额 AS 折后金额,
           round(r.金额 / (1.0 * r.基本数量), 4) AS 单价, r.金额 AS 含税金额, r.ListID
    FROM p JOIN 机构明细 r ON r.单据类型ID = 151 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%' AND (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 审核日期, 单据日期, 单据编号, 单据类型, 往来机构名称, 仓库名称, 商品名称, 数量, 单位, 单据数量, 单据单位, 单据价格, 赠送数量, 成本金额, 折后金额, 单价, 含税金额
FROM (SELECT 审核日期, 单据日期, 单据编号, 单据类型, 往来机构名称, 仓库名称, 商品名称, 数量, 单位, 单据数量, 单据单位, 单据价格, 赠送数量, 成本金额, 折后金额, 单价, 含税金额, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', '', round(sum(数量), 2), '', round(sum(单据数量), 2), '', '', '', round(sum(成本金额), 2), round(sum(折后金额), 2), '', round(sum(含税金额), 2), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 148
-- Goods stock by branch (GoodsStatisticFragment, tile jgkcfb): (pageSize, page, branchIds, 1, 1, 0, states,
-- code, goodsName, shorthand, '', '', '', '', barcode, uid): the stock of the branches' warehouses per goods; totals row.
WITH p (页大小, 页码, 机构, 一, 一2, 零, 状态, 编码, 名称, 速记码, 空1, 空2, 空3, 空4, 条码, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT g.商品编码, n.单位名称 AS 单位, g.助记码 AS 速记码, g.别名, g.停用, g.商品名称, 1 AS 转换率, sum(k.实际数量) AS 合计数量
    FROM p JOIN 库存 k JOIN 仓库 s ON s.仓库ID = k.仓库ID JOIN 商品 g ON g.商品ID = k.商品ID
    JOIN 商品单位 u ON u.商品ID = g.商品ID AND u.基本单位 = 1 JOIN 计量单位 n ON n.单位ID = u.单位ID
    WHERE (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || s.机构ID || ',') > 0)
      AND g.商品名称 LIKE '%' || coalesce(p.名称, '') || '%' AND g.商品编码 LIKE '%' || coalesce(p.编码, '') || '%'
    GROUP BY g.商品ID),
pg AS (SELECT * FROM l ORDER BY 商品编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 商品编码, 单位, 速记码, 别名, 停用, 商品名称, 转换率, 合计数量
FROM (SELECT 商品编码, 单位, 速记码, 别名, 停用, 商品名称, 转换率, 合计数量, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', '', round(sum(合计数量), 2), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 149
-- Goods shipped per branch (GoodsStatisticFragment2, tile jgxsfb): (pageSize, page, start, end, branchIds, 1, 1, 0,
-- states, code, goodsName, shorthand, '', '', '', '', barcode, queryType, other, uid): per goods the quantity and amount shipped (150).
WITH p (页大小, 页码, 起始日期, 结束日期, 机构, 一, 一2, 零, 状态, 编码, 名称, 速记码, 空1, 空2, 空3, 空4, 条码, 查询类型, 其他, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.商品编码, (SELECT n.单位名称 FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID WHERE u.商品ID = r.商品ID AND u.基本单位 = 1) AS 单位,
           r.速记码, '' AS 别名, 0 AS 停用, r.商品名称, 1 AS 转换率, sum(r.基本数量) AS 合计数量, round(sum(r.金额), 2) AS 合计金额
    FROM p JOIN 机构明细 r ON r.单据类型ID = 150 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)
      AND r.商品名称 LIKE '%' || coalesce(p.名称, '') || '%'
    GROUP BY r.商品ID),
pg AS (SELECT * FROM l ORDER BY 商品编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 商品编码, 单位, 速记码, 别名, 停用, 商品名称, 转换率, 合计数量, 合计金额 FROM pg;


-- Call 150
-- Branch shipment ranking (ShipmentRankFragment, tile jgfhphb): (pageSize, page, startDate, endDate, countType,
-- dateType, 1, showInfo, goodsId, departId, staffId, -1, branchId, flag, 0, uid): the shipments (150) per branch by amount; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 统计, 日期类型, 一, 显示, 商品, 部门, 职员, 负一, 机构, 标志, 零, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.机构编码, r.机构名称, sum(r.基本数量) AS 发货数量, round(sum(r.金额), 2) AS 发货金额, round(sum(r.金额) / (1.0 * sum(r.基本数量)), 4) AS 销售均价,
           round(sum(r.成本金额) / (1.0 * sum(r.基本数量)), 4) AS 成本均价, 0 AS 赠送数量, round(sum(r.成本金额), 2) AS 成本金额,
           round(100.0 * sum(r.金额) / (SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.单据日期 BETWEEN p.起始日期 AND p.结束日期), 2) AS "发货比重(%)",
           round(sum(r.金额) - sum(r.成本金额), 2) AS 毛利, round(100.0 * (sum(r.金额) - sum(r.成本金额)) / (1.0 * sum(r.金额)), 2) AS "毛利率(%)"
    FROM p JOIN 机构明细 r ON r.单据类型ID = 150 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品
    GROUP BY r.机构ID),
pg AS (SELECT * FROM l ORDER BY 发货金额 DESC
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 机构编码, 机构名称, 发货数量, 发货金额, 销售均价, 成本均价, 赠送数量, 成本金额, "发货比重(%)", 毛利, "毛利率(%)"
FROM (SELECT 机构编码, 机构名称, 发货数量, 发货金额, 销售均价, 成本均价, 赠送数量, 成本金额, "发货比重(%)", 毛利, "毛利率(%)", 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', round(sum(发货数量), 2), round(sum(发货金额), 2), '', '', '', round(sum(成本金额), 2), '', round(sum(毛利), 2), '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 152
-- Branch terminal sales summary (BranchSalesSummaryFragment, tile jgzdxshzb): (pageSize, page, startDate,
-- endDate, goodsName, branchId, 1, goodsId, states, queryType, 1, uid): per goods what the branches took (150); totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 名称, 机构, 一, 商品, 状态, 查询类型, 一2, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.商品编码, r.商品名称, sum(r.基本数量) AS 销售数量, round(sum(r.金额), 2) AS 销售金额, round(sum(r.金额) / (1.0 * sum(r.基本数量)), 4) AS 销售均价,
           (SELECT n.单位名称 FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID WHERE u.商品ID = r.商品ID AND u.基本单位 = 1) AS 单位, r.规格, r.型号
    FROM p JOIN 机构明细 r ON r.单据类型ID = 150 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.商品名称 LIKE '%' || coalesce(p.名称, '') || '%' AND (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)
    GROUP BY r.商品ID),
pg AS (SELECT * FROM l ORDER BY 销售金额 DESC
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 商品编码, 商品名称, 销售数量, 销售金额, 销售均价, 单位, 规格, 型号
FROM (SELECT 商品编码, 商品名称, 销售数量, 销售金额, 销售均价, 单位, 规格, 型号, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', round(sum(销售数量), 2), round(sum(销售金额), 2), '', '', '', '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 153
-- Branch receivables and payables (OrganizeSummaryPage, tile jgysyfcx): (pageSize, page, startDate, endDate,
-- targetType, dateType, code, branchId, 0, 1, staffId, '', 0, uid): per branch what its shipments (150) make
-- receivable and its receipts (151) payable, before, in and at the end of the range; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 对象, 日期类型, 编码, 机构, 零, 一, 职员, 空, 零2, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT o.机构编码 AS 机构编号, o.名称 AS 机构名称,
           coalesce(sum(CASE WHEN b.单据日期 < p.起始日期 AND b.单据类型ID = 150 THEN b.金额 END), 0) AS 期前应收款,
           coalesce(sum(CASE WHEN b.单据日期 < p.起始日期 AND b.单据类型ID = 151 THEN b.金额 END), 0) AS 期前应付款,
           coalesce(sum(CASE WHEN b.单据日期 >= p.起始日期 AND b.单据类型ID = 150 THEN b.金额 END), 0) AS 本期应收款,
           coalesce(sum(CASE WHEN b.单据日期 >= p.起始日期 AND b.单据类型ID = 151 THEN b.金额 END), 0) AS 本期应付款,
           coalesce(sum(CASE WHEN b.单据类型ID = 150 THEN b.金额 END), 0) AS 期末应收款,
           coalesce(sum(CASE WHEN b.单据类型ID = 151 THEN b.金额 END), 0) AS 期末应付款
    FROM p JOIN 单据 b ON b.单据类型ID IN (150, 151) AND b.单据状态 = '已过账' AND b.单据日期 <= p.结束日期
    JOIN 机构 o ON o.机构ID = b.机构ID
    WHERE CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0') OR instr(',' || p.机构 || ',', ',' || b.机构ID || ',') > 0
    GROUP BY b.机构ID),
pg AS (SELECT * FROM l ORDER BY 机构编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 机构编号, 机构名称, 期前应收款, 期前应付款, 本期应收款, 本期应付款, 期末应收款, 期末应付款
FROM (SELECT 机构编号, 机构名称, 期前应收款, 期前应付款, 本期应收款, 本期应付款, 期末应收款, 期末应付款, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', round(sum(期前应收款), 2), round(sum(期前应付款), 2), round(sum(本期应收款), 2), round(sum(本期应付款), 2), round(sum(期末应收款), 2), round(sum(期末应付款), 2), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 158
-- Branch account statement (StatisticsActivity, tile jgwldz): 19 values (pageSize, page, 1, 1, startDate, endDate,
-- -1, branchId, states, orderNo, staffId, departId, goodsId, '', '', '', summary, stock, uid): the lines of the
-- shipments (150: receivable up) and receipts (151: down) of the range; totals row.
WITH p (页大小, 页码, 一, 一2, 起始日期, 结束日期, 负一, 机构, 状态, 编号, 职员, 部门, 商品, 空1, 空2, 空3, 汇总, 库存, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.单据编号, r.机构名称 AS 往来机构, r.商品编码,
           CASE r.单据类型ID WHEN 150 THEN r.金额 ELSE 0 END AS 应收增加, CASE r.单据类型ID WHEN 151 THEN r.金额 ELSE 0 END AS 应收减少,
           r.商品名称, r.单位 AS 商品单位, r.数量, r.单价, r.金额 AS 折后金额, r.仓库名称 AS 仓库, r.ListID
    FROM p JOIN 机构明细 r ON r.单据类型ID IN (150, 151) AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%' AND (CAST(coalesce(p.机构, '') AS TEXT) IN ('', '0', '-1') OR instr(',' || p.机构 || ',', ',' || r.机构ID || ',') > 0)),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 往来机构, 商品编码, 应收增加, 应收减少, 商品名称, 商品单位, 数量, 单价, 折后金额, 仓库
FROM (SELECT 单据日期, 单据编号, 往来机构, 商品编码, 应收增加, 应收减少, 商品名称, 商品单位, 数量, 单价, 折后金额, 仓库, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', round(sum(应收增加), 2), round(sum(应收减少), 2), '', '', round(sum(数量), 2), '', round(sum(折后金额), 2), '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 161
-- Requisition confirmation execution (GoodsReceiptStatFragment, tile jgyhqrdzxqk): 17 values (pageSize, page,
-- startDate, endDate, goodsId, orderNo, branchYh, departId, 0, uid, staffId, '', '', '', '', branchFh, uid): the
-- confirmation lines (159) of the range with what was shipped (150) on them; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 商品, 编号, 要货机构, 部门, 零, UserID, 职员, 空1, 空2, 空3, 空4, 发货机构, UserID2) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.机构名称 AS 要货机构, r.单据编号, r.商品编码, r.商品名称, r.单位,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 158 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 = r.单据日期), 0) AS 要货数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 158 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 = r.单据日期), 0) AS 要货金额,
           r.数量 AS 确认数量, r.金额 AS 确认金额,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 已执行数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 已执行金额,
           r.ListID
    FROM p JOIN 机构明细 r ON r.单据类型ID = 159
        AND (coalesce(p.起始日期, '') = '' OR r.单据日期 >= p.起始日期) AND (coalesce(p.结束日期, '') = '' OR r.单据日期 <= p.结束日期)
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 要货机构, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 已执行数量, 已执行金额, 确认数量 - 已执行数量 AS 未执行数量, 确认金额 - 已执行金额 AS 未执行金额
FROM (SELECT 单据日期, 要货机构, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 已执行数量, 已执行金额, 确认数量 - 已执行数量 AS 未执行数量, 确认金额 - 已执行金额 AS 未执行金额, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', '', round(sum(要货数量), 2), round(sum(要货金额), 2), round(sum(确认数量), 2), round(sum(确认金额), 2), round(sum(已执行数量), 2), round(sum(已执行金额), 2), sum(确认数量 - 已执行数量), round(sum(确认金额 - 已执行金额), 2), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;


-- Call 163
-- Requisition execution (StockExecutionFragment, tile jgyhzxqk): (pageSize, page, startDate, endDate, storeId,
-- supplierId, goodsId, 0, uid, categoryId, dateType, '', '', '', uid): the requisition lines (158) of the range
-- with what was confirmed (159) and shipped (150); totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 仓库, 供应商, 商品, 零, UserID, 类别, 日期类型, 空1, 空2, 空3, UserID2) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.单据编号, r.商品编码, r.商品名称, r.单位, r.数量 AS 要货数量, r.金额 AS 要货金额,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 159 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 确认数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 159 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 确认金额,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 发货数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.机构ID = r.机构ID AND q.商品ID = r.商品ID AND q.单据日期 >= r.单据日期), 0) AS 发货金额,
           '总部' AS 发货机构, '' AS 到货日期, r.ListID
    FROM p JOIN 机构明细 r ON r.单据类型ID = 158 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号, ListID
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 发货数量, 发货金额, 要货数量 - 发货数量 AS 未发货数量, 要货金额 - 发货金额 AS 未发货金额, 发货机构, 到货日期
FROM (SELECT 单据日期, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 发货数量, 发货金额, 要货数量 - 发货数量 AS 未发货数量, 要货金额 - 发货金额 AS 未发货金额, 发货机构, 到货日期, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', round(sum(要货数量), 2), round(sum(要货金额), 2), round(sum(确认数量), 2), round(sum(确认金额), 2), round(sum(发货数量), 2), round(sum(发货金额), 2), sum(要货数量 - 发货数量), round(sum(要货金额 - 发货金额), 2), '', '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;

-- Call 159
-- Requisition confirmations (OrderReportFragment as SalesDetailFragment, tile jgyhqrdcx): (pageSize, page,
-- startDate, endDate, orderNo, branchId, departId, staffId, 0, uid, uid): the confirmations (159) of the
-- range with the requisitioned, confirmed and shipped quantities; totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 编号, 机构, 部门, 职员, 零, UserID, UserID2) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT r.单据日期, r.单据编号, r.单据类型, r.机构名称 AS 要货机构, r.审核状态 AS 单据状态,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 158 AND q.机构ID = r.机构ID AND q.单据日期 = r.单据日期), 0) AS 要货数量,
           coalesce((SELECT sum(q.金额) FROM 机构明细 q WHERE q.单据类型ID = 158 AND q.机构ID = r.机构ID AND q.单据日期 = r.单据日期), 0) AS 要货金额,
           sum(r.数量) AS 确认数量, sum(r.金额) AS 确认总额,
           coalesce((SELECT sum(q.数量) FROM 机构明细 q WHERE q.单据类型ID = 150 AND q.机构ID = r.机构ID AND q.单据日期 >= r.单据日期), 0) AS 执行数量,
           r.摘要 AS 单据摘要, r.附加说明, r.经手人 AS 分管业务员, r.单据ID AS s_ID
    FROM p JOIN 机构明细 r ON r.单据类型ID = 159 AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE r.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
    GROUP BY r.单据ID),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 单据类型, 要货机构, 单据状态, 要货数量, 要货金额, 确认数量, 确认总额, 执行数量, 确认数量 - 执行数量 AS 未执行数量,
       单据摘要, 附加说明, 分管业务员, s_ID
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', sum(要货数量), round(sum(要货金额), 2), sum(确认数量), round(sum(确认总额), 2),
                            sum(执行数量), '', '', '', 0, 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;

-- Call 174
-- Partner costs (PartnerCostList, tile wldwfytj): (pageSize, page, startDate, endDate, search,
-- partnerId, 0, 0, uid): the posted expense bills (102, 103) of the range per partner; the first
-- row is the totals row (the screen drops row 0); [0] s_id, [1] partner, [2] code, [3] costs, [4] income
-- (expense bills bring none, as Call 175's 金额增加).
WITH p (页大小, 页码, 起始日期, 结束日期, 搜索, 单位, 零1, 零2, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT c.往来单位ID AS s_id, c.名称 AS 往来单位, c.往来单位编码, count(*) AS 单据数, round(sum(b.金额), 2) AS 费用金额, 0 AS 收入金额
    FROM p JOIN 单据 b ON b.单据类型ID IN (102, 103) AND b.单据状态 = '已过账' AND b.单据日期 BETWEEN p.起始日期 AND p.结束日期
    JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
    WHERE (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
      AND (coalesce(p.搜索, '') = '' OR c.名称 LIKE '%' || p.搜索 || '%' OR c.往来单位编码 LIKE '%' || p.搜索 || '%')
    GROUP BY b.往来单位ID),
pg AS (SELECT * FROM l ORDER BY 费用金额 DESC, 往来单位编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT s_id, 往来单位, 往来单位编码, 费用金额, 收入金额, 单据数
FROM (SELECT s_id, 往来单位, 往来单位编码, 费用金额, 收入金额, 单据数, 1 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT 0, '合计', '', round(sum(费用金额), 2), sum(收入金额), sum(单据数), 0 FROM l))
ORDER BY 序, 费用金额 DESC;

-- Call 175
-- Cost detail of a partner (StatisticActivity, from PartnerCostList): (pageSize, page, startDate,
-- endDate, 1, classes, 0, partnerId, uid): the payments of the partner's posted expense bills of the
-- range per account; then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 一, 类别, 零, 单位, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT b.单据日期, b.单据编号, t.名称 AS 单据类型, '' AS 标记, a.账户名称, 0 AS 金额增加, f.金额 AS 金额减少, -f.金额 AS 合计金额,
           b.摘要, b.附加说明, coalesce(e.职员名称, '') AS 经手人, coalesce(c.名称, '') AS 单位名称
    FROM p JOIN 单据 b ON b.单据类型ID IN (102, 103) AND b.单据状态 = '已过账' AND b.单据日期 BETWEEN p.起始日期 AND p.结束日期
        AND (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
    JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
    JOIN 单据收付款 f ON f.单据ID = b.单据ID
    JOIN 账户 a ON a.账户ID = f.账户ID
    LEFT JOIN 职员 e ON e.职员ID = b.职员ID
    LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID),
pg AS (SELECT * FROM l ORDER BY 单据日期, 单据编号
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 单据日期, 单据编号, 单据类型, 标记, 账户名称, 金额增加, 金额减少, 合计金额, 摘要, 附加说明, 经手人, 单位名称
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', '', '', '', round(sum(金额增加), 2), round(sum(金额减少), 2), round(sum(合计金额), 2), '', '', '', '', 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序;

-- Call 46
-- Receivables due (SalesStatisicList, 应收总账明细 from the general ledger's rows): (pageSize, page,
-- 0, now, uid): per customer the posted sales up to the date, what was received on them and what
-- is still open.
WITH p (页大小, 页码, 记录数, 时间, UserID) AS (SELECT ?, ?, ?, ?, ?),
b AS (
    SELECT b.往来单位ID, b.金额, coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID AND f.收付类型 = '收款'), 0) AS 实收
    FROM p JOIN 单据 b ON b.单据类型ID = 1 AND b.单据状态 = '已过账' AND b.单据日期 <= date(p.时间))
SELECT c.往来单位编码 AS 客户编码, c.名称 AS 客户名称, round(sum(b.金额), 2) AS 应收金额, round(sum(b.实收), 2) AS 已收金额,
       round(sum(b.金额 - b.实收), 2) AS 未收金额, count(*) AS 单据数, c.联系电话
FROM b JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
GROUP BY b.往来单位ID
ORDER BY 未收金额 DESC, 客户编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 178
-- Serial-number status (StockStatisticFragment, tile xlhztb): (20, page, startDate, endDate, serial,
-- goodsId, stockId, 0, partnerId, staffId, 0, 0, 0, 0, uid): the serial numbers taken in within the
-- range, in stock or out (with the customer of the bill that took it out).
WITH p (页大小, 页码, 起始日期, 结束日期, 序列号, 商品, 仓库, 零, 单位, 职员, 零1, 零2, 零3, 零4, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT g.商品编码, g.商品名称, g.规格, g.型号, coalesce(s.名称, '') AS 仓库, '' AS 货位,
       coalesce(e.职员名称, '') AS 最近经手人, coalesce(kc.名称, '') AS 客户, coalesce(gc.名称, '') AS 供应商, n.序列号,
       CASE WHEN n.出库单据ID IS NULL THEN '在库' ELSE '已出库' END AS 当前状态, i.单据日期 AS 入库时间,
       coalesce(o.单据日期, '') AS 出库时间,
       CAST(julianday(coalesce(o.单据日期, date('now', 'localtime'))) - julianday(i.单据日期) AS INTEGER) AS 在库天数,
       (SELECT avg(k.成本价) FROM 库存 k WHERE k.商品ID = n.商品ID) AS 成本单价
FROM p
JOIN 序列号 n
JOIN 商品 g ON g.商品ID = n.商品ID
JOIN 单据 i ON i.单据ID = n.入库单据ID
LEFT JOIN 单据 o ON o.单据ID = n.出库单据ID
LEFT JOIN 仓库 s ON s.仓库ID = n.仓库ID
LEFT JOIN 往来单位 gc ON gc.往来单位ID = i.往来单位ID
LEFT JOIN 往来单位 kc ON kc.往来单位ID = o.往来单位ID
LEFT JOIN 职员 e ON e.职员ID = coalesce(o.职员ID, i.职员ID)
WHERE i.单据日期 BETWEEN p.起始日期 AND p.结束日期
  AND n.序列号 LIKE '%' || coalesce(p.序列号, '') || '%'
  AND (coalesce(p.商品, 0) = 0 OR n.商品ID = p.商品)
  AND (coalesce(p.仓库, 0) = 0 OR n.仓库ID = p.仓库)
ORDER BY n.序列号
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 134
-- Partner sales ranking (BranchStatisticFragment, from 往来单位排行榜's filter BillFilterFragment2):
-- (100, page, startDate, endDate, staffId, stockId, goodsId, option0, uid, option1, targetType,
-- dateType, filterBills): the posted sales (returns 4 negative) of the range per partner by amount,
-- with their shares of sales and profit; then a totals row.
WITH p (页大小, 页码, 起始日期, 结束日期, 职员, 仓库, 商品, 选项0, UserID, 选项1, 对象, 日期类型, 单据)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
r AS (
    SELECT r.*, CASE r.单据类型ID WHEN 4 THEN -1 ELSE 1 END AS 向
    FROM p JOIN 报表明细 r ON r.单据类型ID IN (1, 4) AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (coalesce(p.职员, 0) = 0 OR r.职员ID = p.职员) AND (coalesce(p.仓库, 0) = 0 OR r.仓库ID = p.仓库)
      AND (coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品)),
l AS (
    SELECT r.往来单位编码, r.往来单位 AS 往来单位名称,
           round(100.0 * sum(向 * 金额) / (SELECT sum(向 * 金额) FROM r), 2) AS 销售比重,
           round(100.0 * sum(向 * (金额 - 成本金额)) / nullif((SELECT sum(向 * (金额 - 成本金额)) FROM r), 0), 2) AS 利润比重,
           sum(向 * 基本数量) AS 销售数量, count(DISTINCT 单据ID) AS 销售次数, round(sum(向 * 金额), 2) AS 销售金额,
           round(sum(向 * 成本金额), 2) AS 成本金额, round(sum(向 * (金额 - 成本金额)), 2) AS 毛利,
           round(sum(向 * (金额 - 成本金额)) / nullif(sum(向 * 金额), 0), 4) AS 毛利率
    FROM r GROUP BY r.往来单位ID),
pg AS (SELECT * FROM l ORDER BY 销售金额 DESC, 往来单位编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 往来单位编码, 往来单位名称, 销售比重, 利润比重, 销售数量, 销售次数, 销售金额, 成本金额, 毛利, 毛利率
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT '合计', '', 100, 100, sum(销售数量), sum(销售次数), round(sum(销售金额), 2), round(sum(成本金额), 2),
                            round(sum(毛利), 2), round(sum(毛利) / nullif(sum(销售金额), 0), 4), 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 销售金额 DESC;

-- Call 139
-- Staff sales report (SalesReportActivity, from 业务员销售排行's filter SalesmanFilterFragment):
-- 21 values (100, page, startDate, endDate, goodsId, departId, partnerId, '', stockId, '', '',
-- filterBills, '', '', '', '', gifts in cost, disabled staff, uid, targetType, dateType): the posted
-- sales (returns 4 negative) of the range per staff by amount; then a totals row (numbers only:
-- the screen reads every value of it as a number).
WITH p (页大小, 页码, 起始日期, 结束日期, 商品, 部门, 单位, 空1, 仓库, 空2, 空3, 单据, 空4, 空5, 空6, 空7, 选项0, 选项1, UserID, 对象, 日期类型)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
r AS (
    SELECT r.*, CASE r.单据类型ID WHEN 4 THEN -1 ELSE 1 END AS 向
    FROM p JOIN 报表明细 r ON r.单据类型ID IN (1, 4) AND r.单据日期 BETWEEN p.起始日期 AND p.结束日期
    WHERE (coalesce(p.商品, 0) = 0 OR r.商品ID = p.商品) AND (coalesce(p.单位, 0) = 0 OR r.往来单位ID = p.单位)
      AND (coalesce(p.仓库, 0) = 0 OR r.仓库ID = p.仓库)),
l AS (
    SELECT e.职员名称, coalesce(d.部门名称, '') AS 部门,
           round(100.0 * sum(向 * 金额) / (SELECT sum(向 * 金额) FROM r), 2) AS 销售比重,
           round(100.0 * sum(向 * (金额 - 成本金额)) / nullif((SELECT sum(向 * (金额 - 成本金额)) FROM r), 0), 2) AS 利润比重,
           sum(向 * 基本数量) AS 销售数量, round(sum(向 * 金额), 2) AS 销售金额, round(sum(向 * 成本金额), 2) AS 成本金额,
           round(sum(向 * (金额 - 成本金额)), 2) AS 毛利, round(sum(向 * (金额 - 成本金额)) / nullif(sum(向 * 金额), 0), 4) AS 毛利率,
           e.职员编码
    FROM r JOIN 职员 e ON e.职员ID = r.职员ID LEFT JOIN 部门 d ON d.部门ID = e.部门ID, p
    WHERE coalesce(p.部门, 0) = 0 OR e.部门ID = p.部门
    GROUP BY r.职员ID),
pg AS (SELECT * FROM l ORDER BY 销售金额 DESC, 职员编码
       LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT 职员名称, 部门, 销售比重, 利润比重, 销售数量, 销售金额, 成本金额, 毛利, 毛利率, 职员编码
FROM (SELECT pg.*, 0 AS 序 FROM pg
      UNION ALL
      SELECT * FROM (SELECT 0, 0, 100, 100, sum(销售数量), round(sum(销售金额), 2), round(sum(成本金额), 2), round(sum(毛利), 2),
                            round(sum(毛利) / nullif(sum(销售金额), 0), 4), 0, 1 FROM l)
      WHERE EXISTS (SELECT 1 FROM pg))
ORDER BY 序, 销售金额 DESC;
