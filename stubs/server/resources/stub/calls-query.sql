-- The "query" area's Calls (bill lists, inspection, audit); the rules of calls.sql hold here.

-- Call 187
-- Warehouse requisitions (OrderListFragment3.loadOrders): (pageSize, page, date1 start, date1 end,
-- date2 start, date2 end, billType, 0, departId, stockId, orderNo, 0, staffId, '', '', notes,
-- additional, uid, search, billState). Date pair 1 filters the bill date, pair 2 the audit day
-- (the bill date here). billType 1 = nothing shipped yet, 2 = shipped in part or whole;
-- billState 1 = not complete, 2 = complete, 3 = stopped. The app drops the last row: a totals row.
WITH p (页大小, 页码, 起1, 止1, 起2, 止2, 业务类型, x1, 部门, 仓库, 编号, x2, 职员, x3, x4, 摘要, 附加, UserID, 搜索, 状态)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
r AS (
    SELECT b.单据ID AS s_id, b.单据ID, b.单据日期, b.单据编号, coalesce(s.名称, '') AS 仓库名称, b.单据状态, b.审核状态,
           CASE WHEN sum(d.执行数量) = 0 THEN '未出库' WHEN sum(d.执行数量) < sum(d.数量) THEN '部分出库' ELSE '已出库' END AS 出库情况,
           coalesce(e.职员名称, '') AS 经手人, sum(d.数量) AS 要货数量, sum(d.数量 - d.执行数量) AS 未执行数量,
           '仓库要货单' AS 单据类型, b.摘要, b.附加说明
    FROM p
    JOIN 单据 b ON b.单据类型ID = 119
    JOIN 单据明细 d ON d.单据ID = b.单据ID
    LEFT JOIN 仓库 s ON s.仓库ID = b.仓库ID
    LEFT JOIN 职员 e ON e.职员ID = b.职员ID
    WHERE (coalesce(p.起1, '') = '' OR b.单据日期 >= p.起1) AND (coalesce(p.止1, '') = '' OR b.单据日期 <= p.止1)
      AND (coalesce(p.起2, '') = '' OR b.单据日期 >= p.起2) AND (coalesce(p.止2, '') = '' OR b.单据日期 <= p.止2)
      AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库)
      AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
      AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
      AND b.摘要 LIKE '%' || coalesce(p.摘要, '') || '%'
      AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'
      AND (coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%' OR coalesce(e.职员名称, '') LIKE '%' || p.搜索 || '%')
      AND (p.状态 NOT IN (1, 2, 3) OR p.状态 = 1 AND b.单据状态 NOT IN ('完成', '终止')
           OR p.状态 = 2 AND b.单据状态 = '完成' OR p.状态 = 3 AND b.单据状态 = '终止')
    GROUP BY b.单据ID
    HAVING p.业务类型 NOT IN (1, 2) OR (p.业务类型 = 1) = (sum(d.执行数量) = 0)
    ORDER BY b.单据日期 DESC, b.单据ID DESC
    LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p))
SELECT s_id, 单据ID, 单据日期, 单据编号, 仓库名称, 单据状态, 审核状态, 出库情况, 经手人, 要货数量, 未执行数量, 单据类型, 摘要, 附加说明
FROM (SELECT 0 AS k, * FROM r UNION ALL
      SELECT 1, '', '', '', '合计', '', '', '', '', '', coalesce(sum(要货数量), 0), coalesce(sum(未执行数量), 0), '', '', '' FROM r)
ORDER BY k, 单据日期 DESC, 单据ID DESC;

-- Call 109
-- Stocktake collections, type 1002 (OrdersListFragment.loadOrders): (pageSize, page, startDate,
-- endDate, orderNo, staffId, stockId, billState − 1, search, uid, 0). billState − 1: 0 = not yet
-- taken in (未引用), 1 = taken in (已引用), else both.
WITH p (页大小, 页码, 起始日期, 结束日期, 编号, 职员, 仓库, 状态, 搜索, UserID, x)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT b.单据ID, b.单据ID AS s_ID, t.名称 AS 单据类型, b.单据日期, b.单据编号, b.金额, b.审核状态, b.单据状态,
       coalesce(s.名称, '') AS 仓库, b.仓库ID, coalesce(e.职员名称, '') AS 经手人, b.采集记录状态
FROM p
JOIN 单据 b ON b.单据类型ID = 1002
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
LEFT JOIN 仓库 s ON s.仓库ID = b.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
  AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
  AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库)
  AND (p.状态 NOT IN (0, 1) OR b.采集记录状态 = CASE p.状态 WHEN 0 THEN '未引用' ELSE '已引用' END)
  AND (coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%' OR coalesce(e.职员名称, '') LIKE '%' || p.搜索 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 102
-- Inspection list (InspectListFragment.loadOrders): (pageSize, page, startDate, endDate,
-- orderTypeId, orderNo, staffId, partnerId, stockId, auditStatus, billState, notes, additional,
-- inspectorState, search, uid). Filters as Call 89; inspectorState 1 = not inspected, 2 = in part,
-- 3 = inspected, else all. 验货状态 compares each line's inspected quantity with its quantity.
WITH p (页大小, 页码, 起始日期, 结束日期, 类型, 编号, 职员, 单位, 仓库, 审核, 状态, 摘要, 附加, 验货, 搜索, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
v (单据ID, 验货状态) AS (
    SELECT 单据ID, CASE WHEN sum(验货数量) = 0 THEN '未验货'
                        WHEN min(验货数量 >= 数量) = 1 THEN '已验货' ELSE '部分验货' END
    FROM 单据明细 GROUP BY 单据ID)
SELECT b.单据ID, b.单据ID AS s_ID, t.名称 AS 单据类型, b.单据日期, b.单据编号, b.金额, b.审核状态, b.单据状态,
       s1.名称 AS 仓库, coalesce(e.职员名称, '') AS 经手人, coalesce(c.名称, '') AS 往来单位名称, b.往来单位ID,
       b.仓库ID, v.验货状态
FROM p
JOIN 单据 b
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
JOIN v ON v.单据ID = b.单据ID
LEFT JOIN 仓库 s1 ON s1.仓库ID = b.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
WHERE (p.类型 < 0 OR b.单据类型ID = p.类型)
  AND (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
  AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
  AND (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
  AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库)
  AND (p.审核 NOT IN (1, 2) OR b.审核状态 = CASE p.审核 WHEN 1 THEN '未审核' ELSE '审核完成' END)
  AND (p.状态 NOT IN (0, 1) OR b.单据状态 = CASE p.状态 WHEN 0 THEN '草稿' ELSE '已过账' END)
  AND b.摘要 LIKE '%' || coalesce(p.摘要, '') || '%'
  AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'
  AND (p.验货 NOT IN (1, 2, 3) OR v.验货状态 = CASE p.验货 WHEN 1 THEN '未验货' WHEN 2 THEN '部分验货' ELSE '已验货' END)
  AND (coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%'
       OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%' OR coalesce(e.职员名称, '') LIKE '%' || p.搜索 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 57
-- Bill header (ActivityVerification, BillItemPresenter): (orderTypeId, reset, billId, uid) -> one
-- row under the keys BillOrder.fromBundle reads. Type 1003 (分量销售单) is the sales bill (1) a split
-- inspection was taken from. 库房1 is the out-warehouse, 库房2 the in-warehouse: the one warehouse of a
-- bill the client takes in (its types but the out ones of OrderInfo.isSaleType and 5, which reads
-- 库房1) is answered as 库房2. 此前应收/付 is the balance of the partner the bill settles with, before
-- this bill, on its side (OrderInfo.isCashType's types: 应付余额, the rest 应收余额), as Call 61 gives it.
WITH p (类型, 重置, 单据ID, UserID) AS (SELECT ?, ?, ?, ?)
SELECT b.单据ID, b.单据ID AS s_ID, b.单据编号, b.单据日期, t.名称 AS 单据类型, b.单据状态, b.审核状态,
       coalesce(b.往来单位ID, 0) AS 往来单位ID, coalesce(c.名称, '') AS 往来单位名称,
       coalesce(c.结算单位ID, 0) AS 结算单位ID, coalesce(c2.名称, '') AS 结算单位名称,
       coalesce(s1.名称, '') AS 库房1, coalesce(s1.仓库ID, 0) AS 库存1ID,
       coalesce(s2.名称, '') AS 库房2, coalesce(s2.仓库ID, 0) AS 库存2ID,
       coalesce(e.职员名称, '') AS 经手人, coalesce(b.职员ID, 0) AS 经手人ID,
       coalesce(e.部门ID, 0) AS 部门ID, coalesce(d.部门名称, '') AS 部门名称,
       b.摘要, b.附加说明, b.金额, 0 AS 会员卡ID, '' AS 会员卡,
       coalesce(CASE WHEN b.单据类型ID IN (0, 3, 5, 119, 135, 151, 153, 158)
                     THEN a.应付余额 - CASE b.单据类型ID WHEN 0 THEN 1 WHEN 3 THEN -1 ELSE 0 END * (b.金额 - b.收付款金额) * (b.单据状态 = '已过账')
                     ELSE a.应收余额 - CASE b.单据类型ID WHEN 1 THEN 1 WHEN 4 THEN -1 ELSE 0 END * (b.金额 - b.收付款金额) * (b.单据状态 = '已过账') END, 0)
           AS "此前应收/付", 0 AS 打印次数
FROM p
JOIN 单据 b ON b.单据ID = p.单据ID AND b.单据类型ID = CASE p.类型 WHEN 1003 THEN 1 ELSE p.类型 END
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 往来单位 c2 ON c2.往来单位ID = c.结算单位ID
LEFT JOIN 往来单位 a ON a.往来单位ID = coalesce(b.结算单位ID, b.往来单位ID)
LEFT JOIN 仓库 s2 ON s2.仓库ID = coalesce(b.仓库ID2, CASE WHEN b.单据类型ID NOT IN (1, 3, 5, 6, 7, 14, 136, 150, 153, 1002) THEN b.仓库ID END)
LEFT JOIN 仓库 s1 ON s1.仓库ID = b.仓库ID AND (b.仓库ID2 IS NOT NULL OR s2.仓库ID IS NULL)
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
LEFT JOIN 部门 d ON d.部门ID = e.部门ID;

-- Call 195
-- Goods of a scanned barcode, no serials (ActivityVerification, BillItemPresenter): (barcode,
-- partnerId, stockId, trayId, orderTypeId, selectKind, uid) -> one row per goods unit whose
-- barcode or goods code is the scanned text, quantity 1 of that unit.
WITH p (条码, 单位, 仓库, 货位, 类型, 种类, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
SELECT g.商品ID, g.商品名称 AS 名称, g.商品名称, g.商品编码, g.规格, g.型号, u.条码, u.单位ID, n.单位名称, u.换算率,
       1 AS 数量, u.最近售价 AS 单价, 0 AS 仓库ID, '' AS 序列号, g.序列号管理 AS 序列号管理ID,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = g.商品ID AND k.仓库ID = p.仓库), 0) * 1.0 / u.换算率 AS 库存数量
FROM p
JOIN 商品单位 u ON u.条码 = p.条码 AND p.条码 <> ''
JOIN 商品 g ON g.商品ID = u.商品ID
JOIN 计量单位 n ON n.单位ID = u.单位ID
ORDER BY g.商品ID, u.单位ID;

-- Call 80
-- Goods of a scanned serial number (BillItemPresenter with the scan's serial option on): (serial,
-- partnerId, stockId, 1, 1, uid, [the bill's payment rows, any number: ErpServer drops them],
-- append 1/0, 0, orderTypeId, selectKind) -> the goods line of the serial in the base unit,
-- quantity 1, with the serial.
WITH p (序列号, 单位, 仓库, a3, a4, UserID, 追加, a8, 类型, 种类) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT g.商品ID, g.商品名称 AS 名称, g.商品名称, g.商品编码, g.规格, g.型号, b.条码, b.单位ID, b.单位名称, 1 AS 换算率,
       1 AS 数量, b.最近售价 AS 单价, 0 AS 仓库ID, s.序列号, g.序列号管理 AS 序列号管理ID,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = g.商品ID AND k.仓库ID = p.仓库), 0) AS 库存数量
FROM p
JOIN 序列号 s ON s.序列号 = p.序列号 AND (coalesce(p.仓库, 0) = 0 OR s.仓库ID = p.仓库)
JOIN 商品 g ON g.商品ID = s.商品ID
JOIN 商品基本单位 b ON b.商品ID = g.商品ID;

-- Call 124
-- Number of a new split inspection (ActivityVerification.fetchBillNo): (date) -> FLYH-yyyymmdd-nnn.
WITH p (日期) AS (SELECT ?)
SELECT 'FLYH-' || replace(p.日期, '-', '') || '-' || printf('%03d', 1 + (SELECT count(*) FROM 分量验货单 f WHERE f.BillDate = p.日期)) AS 单据编号
FROM p;

-- Call YanHuo
-- Bill2.api's inspection (InspectionSubmitTask, Call "YanHuo"), once per line:
-- (bill id, line id, inspected quantity, picked serials). Only a draft's lines take it.
UPDATE 单据明细 SET 验货数量 = ?3, 验货序列号 = ?4
WHERE ListID = ?2 AND 单据ID = ?1 AND 单据ID IN (SELECT 单据ID FROM 单据 WHERE 单据状态 = '草稿');

-- Call 123
-- Split inspections (SplitInspectFragment.loadOrders): (startDate, endDate, keyword, orgDocId,
-- orgDocNo, staffId, operaId, billState, '', '', page, pageSize, 1, uid). MB_BillState is 1 while
-- the inspected bill is still a draft.
WITH p (起始日期, 结束日期, 搜索, 原单ID, 原单编号, 职员, 操作员, 状态, x1, x2, 页码, 页大小, x3, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT f.AutoID, f.BillSN, f.BillDate, f.Remark, f.Emp_ID, coalesce(e.职员名称, '') AS Emp_Name,
       coalesce(oe.职员名称, '') AS Oper_Name, f.Former_BID, b.单据编号 AS Former_BillSN,
       CASE b.单据状态 WHEN '草稿' THEN 1 ELSE 0 END AS MB_BillState
FROM p
JOIN 分量验货单 f
JOIN 单据 b ON b.单据ID = f.Former_BID
LEFT JOIN 职员 e ON e.职员ID = f.Emp_ID
LEFT JOIN 操作员 o ON o.UserID = f.Oper_ID
LEFT JOIN 职员 oe ON oe.职员ID = o.职员ID
WHERE (coalesce(p.起始日期, '') = '' OR f.BillDate >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR f.BillDate <= p.结束日期)
  AND (coalesce(p.原单ID, 0) = 0 OR f.Former_BID = p.原单ID)
  AND b.单据编号 LIKE '%' || coalesce(p.原单编号, '') || '%'
  AND (coalesce(p.职员, 0) = 0 OR f.Emp_ID = p.职员)
  AND (coalesce(p.搜索, '') = '' OR f.BillSN LIKE '%' || p.搜索 || '%' OR f.Remark LIKE '%' || p.搜索 || '%')
ORDER BY f.BillDate DESC, f.AutoID DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 122
-- Lines of one split inspection (SplitInspectFragment, ActivityVerification): (AutoID).
WITH p (AutoID) AS (SELECT ?)
SELECT d.ListID AS Former_List_ID, g.商品名称 AS Prod_Name, g.商品编码 AS Prod_Code, d.商品ID AS Prod_ID,
       n.单位名称 AS _Prod_ProdDw, d.单位ID AS Prod_ProdDw, g.规格 AS ProdSpec, g.型号 AS ProdType,
       u.条码 AS BarCode, d.数量 AS Prod_Number, l.CheckNumber, coalesce(s.名称, '') AS _Stor_ID,
       coalesce(d.仓库ID, 0) AS Stor_ID, '' AS _Ss_ID, 0 AS Ss_ID, '' AS SerialNOList, l.YHSerialNOList,
       l.List_ID, '{' || printf('%08d', d.ListID) || '-0000-0000-0000-000000000000}' AS Former_GUIdentity,
       u.换算率
FROM p
JOIN 分量验货明细 l ON l.AutoID = p.AutoID
JOIN 单据明细 d ON d.ListID = l.Former_List_ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 仓库 s ON s.仓库ID = d.仓库ID
ORDER BY l.List_ID;

-- Call 125
-- Split inspections taken into an inspection (ActivityVerification.onSubmitSuccess):
-- (staffId, bill id, AutoIDs joined with ',').
INSERT INTO 分量验货导入 (职员ID, 单据ID, AutoID) VALUES (?, ?, ?);

-- Call 73
-- Approve one bill waiting for audit (AuditDetail's 审核通过): (billId, orderTypeId, opinion, uid)
-- -> Result 1 and 审核通过 with the audit record written and the bill marked 审核完成; Result 0 with
-- the reason for a bill that is not of that type or not waiting.
DELETE FROM 审核请求;
INSERT INTO 审核请求 (单据ID, UserID, 意见, 审核状态)
SELECT p.column1, p.column4, coalesce(p.column3, ''), b.审核状态
FROM (VALUES (?, ?, ?, ?)) p LEFT JOIN 单据 b ON b.单据ID = p.column1 AND b.单据类型ID = p.column2;
INSERT INTO 单据审核记录 (单据ID, 操作, 操作员, 时间, 意见)
SELECT r.单据ID, '审核通过', coalesce(e.职员名称, u.登录名, ''), strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime'), r.意见
FROM 审核请求 r LEFT JOIN 操作员 u ON u.UserID = r.UserID LEFT JOIN 职员 e ON e.职员ID = u.职员ID
WHERE r.审核状态 = '未审核';
UPDATE 单据 SET 审核状态 = '审核完成' WHERE 单据ID IN (SELECT 单据ID FROM 审核请求 WHERE 审核状态 = '未审核');
SELECT CASE WHEN 审核状态 = '未审核' THEN 1 ELSE 0 END AS Result,
       CASE WHEN 审核状态 = '未审核' THEN '审核通过' WHEN 审核状态 IS NULL THEN '单据不存在' ELSE '单据已审核' END AS 结果
FROM 审核请求;

-- Call 5
-- Purchase-order warnings (PurchaseList, callno 5): (pageSize, page, now, keyword, uid) -> orders
-- of type 5 not yet complete whose 到货日期 is today or past: [0] partner, [1] amount, [5] due day,
-- [6] overdue days; 单据ID keys the rows.
WITH p (页大小, 页码, 现在, 搜索, UserID) AS (SELECT ?, ?, ?, ?, ?)
SELECT coalesce(c.名称, '') AS 往来单位, b.金额, b.单据ID, b.单据编号, b.单据日期, o.交货日期 AS 到货日期,
       CAST(julianday(date('now', 'localtime')) - julianday(o.交货日期) AS INTEGER) || '天' AS 超期天数,
       coalesce(e.职员名称, '') AS 经手人, b.单据状态
FROM p
JOIN 单据 b ON b.单据类型ID = 5 AND b.单据状态 NOT IN ('完成', '终止')
JOIN 订单交期 o ON o.单据ID = b.单据ID AND o.交货日期 <= date('now', 'localtime')
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%' OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%'
ORDER BY o.交货日期, b.单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 6
-- Sales-order warnings (PurchaseList, callno 6): as Call 5 for orders of type 6 and their 交货日期.
WITH p (页大小, 页码, 现在, 搜索, UserID) AS (SELECT ?, ?, ?, ?, ?)
SELECT coalesce(c.名称, '') AS 往来单位, b.金额, b.单据ID, b.单据编号, b.单据日期, o.交货日期,
       CAST(julianday(date('now', 'localtime')) - julianday(o.交货日期) AS INTEGER) || '天' AS 超期天数,
       coalesce(e.职员名称, '') AS 经手人, b.单据状态
FROM p
JOIN 单据 b ON b.单据类型ID = 6 AND b.单据状态 NOT IN ('完成', '终止')
JOIN 订单交期 o ON o.单据ID = b.单据ID AND o.交货日期 <= date('now', 'localtime')
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%' OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%'
ORDER BY o.交货日期, b.单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 72
-- Order list (SalesOrderFragment.loadOrders: the 销售订单 / 进货订单 query tiles, the list after an
-- order's save): (startDate, endDate, orderTypeId, orderNo, staffId, partnerId, stockId,
-- auditStatus, uid, search, pageSize, page, additional, billState, 0, dateKind). Filters as Call
-- 89; billState 0 = drafts, 1 = posted, else both; dateKind is not read (the bill date is).
WITH p (起始日期, 结束日期, 类型, 编号, 职员, 单位, 仓库, 审核, UserID, 搜索, 页大小, 页码, 附加, 状态, x1, x2)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT b.单据ID, b.单据ID AS s_ID, t.名称 AS 单据类型, b.单据日期, b.单据编号, b.金额, b.金额 AS 含税金额,
       b.审核状态, b.单据状态, coalesce(s1.名称, '') AS 仓库, coalesce(e.职员名称, '') AS 经手人,
       coalesce(c.名称, '') AS 往来单位, coalesce(c.名称, '') AS 往来单位名称, b.往来单位ID, b.仓库ID
FROM p
JOIN 单据 b
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
LEFT JOIN 仓库 s1 ON s1.仓库ID = b.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
WHERE (p.类型 < 0 OR b.单据类型ID = p.类型)
  AND (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
  AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
  AND (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
  AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库)
  AND (p.审核 NOT IN (1, 2) OR b.审核状态 = CASE p.审核 WHEN 1 THEN '未审核' ELSE '审核完成' END)
  AND (p.状态 NOT IN (0, 1) OR b.单据状态 = CASE p.状态 WHEN 0 THEN '草稿' ELSE '已过账' END)
  AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'
  AND (coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%'
       OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%' OR coalesce(e.职员名称, '') LIKE '%' || p.搜索 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call FLYH
-- Bill2.api's split inspection (QueryApi.splitInspection): (AutoID, NULL for a new one, number,
-- date, remark, staff, operator uid, sales bill id) -> the stored AutoID.
INSERT OR REPLACE INTO 分量验货单 (AutoID, BillSN, BillDate, Remark, Emp_ID, Oper_ID, Former_BID)
VALUES (?, ?, ?, coalesce(?, ''), nullif(?, 0), ?, ?);
SELECT last_insert_rowid() AS AutoID;

-- Call FLYH-line
-- One line of it: (AutoID, GUIdentity of the sales bill's line, which begins with its ListID (as
-- the bill's lines give it), inspected quantity, picked serials).
INSERT INTO 分量验货明细 (AutoID, Former_List_ID, CheckNumber, YHSerialNOList)
VALUES (?, CAST(ltrim(?, '{') AS INTEGER), ?, coalesce(?, ''));

-- Call FLYH-drop
-- A split inspection removed (its delete, or before it is stored again): (AutoID, AutoID).
DELETE FROM 分量验货明细 WHERE AutoID = ?;
DELETE FROM 分量验货单 WHERE AutoID = ?;
