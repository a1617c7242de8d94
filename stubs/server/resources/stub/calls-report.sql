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
-- (the bill's 摘要); [1] amount, [2] bills.
WITH p (页大小, 页码, 零, 日期, 类型, UserID) AS (SELECT ?, ?, ?, ?, ?, ?)
SELECT CASE b.摘要 WHEN '' THEN '其他费用' ELSE b.摘要 END AS 费用项目, round(sum(b.金额), 2) AS 金额,
       count(*) AS 笔数, min(b.单据ID) AS s_ID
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
-- General ledger per customer (LedgerFragment 总账, filter 客户名称 and dates): (customerName,
-- pageSize, page, uid, startDate, endDate): per partner the posted sales in the range:
-- [3] sales, [4] cost, [5] returns, [6] gross profit.
WITH p (客户名称, 页大小, 页码, UserID, 起始日期, 结束日期) AS (SELECT ?, ?, ?, ?, ?, ?)
SELECT r.往来单位编码, r.往来单位 AS 客户名称, count(DISTINCT r.单据ID) AS 单据数,
       round(sum(CASE WHEN r.单据类型ID = 1 THEN r.金额 ELSE 0 END), 2) AS 销售金额,
       round(sum(CASE WHEN r.单据类型ID = 4 THEN -r.成本金额 ELSE r.成本金额 END), 2) AS 销售成本,
       round(sum(CASE WHEN r.单据类型ID = 4 THEN r.金额 ELSE 0 END), 2) AS 退货金额,
       round(sum(CASE WHEN r.单据类型ID = 4 THEN r.成本金额 - r.金额 ELSE r.金额 - r.成本金额 END), 2) AS 毛利
FROM p JOIN 报表明细 r ON r.单据类型ID IN (1, 4)
    AND r.单据日期 >= p.起始日期 AND r.单据日期 <= p.结束日期
WHERE r.往来单位 LIKE '%' || coalesce(p.客户名称, '') || '%'
GROUP BY r.往来单位ID
ORDER BY 销售金额 DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);
