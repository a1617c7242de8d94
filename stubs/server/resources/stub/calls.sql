-- The SQL of every Call the ERP server stand-in (stubs/server) serves.
--
-- A line "-- Call N" starts the SQL of PostData.api Call N; it runs up to the next such line.
-- The app's positional parameters (the PostData body) are bound in order to the ? of the
-- section's statements, first statement first; a request whose parameter count differs from the
-- number of ? gets the error envelope. Statements run in one transaction; the answer is the last
-- result set. Where a Call uses a parameter twice or not at all, a first CTE p(…) takes each
-- parameter once. book() is the account set (帐套标识) named in the request's UID.
-- "-- Call ZTlist" and "-- Call Test" are the SQL of ZTlist.api and Test.api.
-- Parameters and columns: /work/shared/ref/server.md §2.1, §2.2, checked against the callers.

-- Call Test
-- Test.api (ServerApi.kt): the server answers and its data is there.
SELECT count(*) AS 帐套数 FROM 帐套;

-- Call ZTlist
-- ZTlist.api (Login.java lookupAccount): the account sets; the app keeps rows with isBS = 22
-- and hides a set with a 密码 until that password is typed.
SELECT 帐套名称, 帐套标识, 密码, isBS, fVersion FROM 帐套 ORDER BY 帐套ID;

-- Call 71
-- Login (Login.java loginWithCredentials): (login name, password, client version "164000").
-- Always one row; 登录信息 contains 登录成功 on success, else the reason (a reason with 版本 makes
-- the app look at Info.api). The operator's columns are filled only on success.
WITH p (登录名, 密码, 版本) AS (SELECT ?, ?, ?),
r (UserID, 登录信息) AS (
    SELECT u.UserID,
           CASE
               WHEN u.UserID IS NULL THEN '用户不存在'
               WHEN u.停用 <> 0 THEN '该用户已停用'
               WHEN u.密码 IS NOT p.密码 THEN '密码错误'
               WHEN NOT EXISTS (SELECT 1 FROM 帐套 z WHERE z.帐套标识 = book() AND z.客户端版本 = p.版本)
                   THEN '客户端版本与服务器版本不一致，请更新版本'
               ELSE '登录成功'
           END
    FROM p LEFT JOIN 操作员 u ON u.登录名 = p.登录名 COLLATE NOCASE)
SELECT u.UserID, e.职员ID, e.职员名称, u.登录名 AS 用户名, e.部门ID, d.部门名称,
       g.机构ID, g.名称 AS 机构名称, u.启用分支机构, r.登录信息
FROM r
LEFT JOIN 操作员 u ON u.UserID = r.UserID AND r.登录信息 = '登录成功'
LEFT JOIN 职员 e ON e.职员ID = u.职员ID
LEFT JOIN 部门 d ON d.部门ID = e.部门ID
LEFT JOIN 机构 g ON g.机构ID = u.机构ID;

-- Call 1000
-- Refresh of the licence (Login.java handleSessionToken): (). Only recorded; the stand-in never
-- grants a licence (GETKEYBYTEL.API keeps refusing).
INSERT INTO 授权刷新 (申请时间) VALUES (strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime'));
SELECT 刷新ID, 申请时间 FROM 授权刷新 ORDER BY 刷新ID DESC LIMIT 1;

-- Call 85
-- Module permissions (ConfigLoader "model"): (uid) -> QXCode, QXValue.
SELECT QXCode, QXValue FROM 模块权限 WHERE UserID = ? ORDER BY QXCode;

-- Call 81
-- Item permissions (ConfigLoader "ordergoods"): (uid) -> 权限项, 权限.
SELECT 权限项, 权限 FROM 项目权限 WHERE UserID = ? ORDER BY 权限项;

-- Call 95
-- Bill-type configuration (ConfigLoader "order_type_conf<type>"): (orderTypeId, uid)
-- -> 权限项, Direction, 权限, 值. The bill detail (OrdersDetail) reads its edit, print and delete
-- rights here too: the operator's item rights of those names and the must-post setting.
WITH p (类型, UserID) AS (SELECT ?, ?)
SELECT c.权限项, c.Direction, c.权限, c.值 FROM 单据类型配置 c, p
WHERE c.单据类型ID = p.类型 AND c.UserID = p.UserID
UNION ALL
SELECT r.权限项, '', r.权限, 0 FROM 项目权限 r, p
WHERE r.UserID = p.UserID AND r.权限项 IN ('草稿单据修改', '草稿单据删除', '打印过账单据', '打印未过账单据',
                                          '审核中心单据修改', '审核中心单据删除')
UNION ALL
SELECT '单据打印前必须过账', '', coalesce((SELECT s.值 FROM 系统配置 s WHERE s.内容 = '单据打印前必须过账'
       AND s.类型ID IN (0, p.类型) ORDER BY s.类型ID DESC LIMIT 1), 0), 0 FROM p
ORDER BY 1, 2;

-- Call 97
-- System configuration (ConfigLoader "systemconfig<type>"): (uid, typeId) -> 内容, 值. The
-- settings of all types (类型ID 0) come first, so the bill type's own rows win in the app's map.
WITH p (UserID, 类型ID) AS (SELECT ?, ?)
SELECT c.内容, c.值
FROM 系统配置 c, p
WHERE c.类型ID IN (0, p.类型ID)
ORDER BY c.类型ID = p.类型ID, c.内容;

-- Call 78
-- Decimal places (ConfigLoader "System_Demail"): (uid) -> 小数位数, read by position: quantity,
-- price, amount, cost, tax, amount, …, total (last row). The places are the same for everyone.
WITH p (UserID) AS (SELECT ?)
SELECT s.项目, s.小数位数 FROM 小数位数 s, p ORDER BY s.序号;

-- Call 140
-- Permission tree nodes (ConfigLoader "price_tracked", BillGoodsPresenter):
-- (pageSize, page, code, moduleCode, uid) -> 权限名称, 权限值; page 0 and 1 are both the first page.
WITH p (页大小, 页码, 编码, 模块, UserID) AS (SELECT ?, ?, ?, ?, ?)
SELECT t.权限编码, t.权限名称, coalesce(a.权限值, 0) AS 权限值
FROM p
JOIN 权限树 t ON t.模块编码 = p.模块 AND t.权限编码 LIKE '%' || coalesce(p.编码, '') || '%'
LEFT JOIN 权限树授权 a ON a.权限编码 = t.权限编码 AND a.UserID = p.UserID
ORDER BY t.权限编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 83
-- One permission (GoodsManage add button): (uid, module name, action) -> 权限; always one row.
WITH p (UserID, 模块, 操作) AS (SELECT ?, ?, ?)
SELECT coalesce((SELECT a.权限 FROM 操作权限 a
                 WHERE a.UserID = p.UserID AND a.模块 = p.模块 AND a.操作 = p.操作), 0) AS 权限
FROM p;

-- Call 104
-- Company / print switches (NewMainActivity, BillPrinterBuilder): (content filter, uid)
-- -> content, ifallow; the filter is matched as a part of content.
WITH p (内容, UserID) AS (SELECT ?, ?)
SELECT c.content, c.ifallow
FROM 公司信息 c, p
WHERE c.content LIKE '%' || coalesce(p.内容, '') || '%'
ORDER BY c.序号;

-- Call 103
-- Offline database key (NewMainActivity.initDatabase): (uid) -> key = "<帐套标识>{GUID}".
WITH p (UserID) AS (SELECT ?)
SELECT z.帐套标识 || '{' || z.数据库GUID || '}' AS "key"
FROM 帐套 z, p
WHERE z.帐套标识 = book()
  AND EXISTS (SELECT 1 FROM 操作员 u WHERE u.UserID = p.UserID);

-- Call 86
-- Server date (NewMainActivity.syncServerDate): () -> 服务器日期.
SELECT strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') AS 服务器日期;

-- Call YunPrintToken
-- DogCheck/GetYunPrintToken (NewMainActivity, PrintApi.getCloudPrintToken): () -> accessToken,
-- the newest token of the cloud-print service.
SELECT 令牌 AS accessToken FROM 云打印令牌 ORDER BY 令牌ID DESC LIMIT 1;
-- Call 89
-- Business bill list (OrderListFragment4.loadOrders): (pageSize, page, startDate, endDate,
-- orderTypeId, orderNo, staffId, partnerId, stockId, auditStatus, billState, notes, additional,
-- search, uid). Empty dates / 0 ids / '' texts filter nothing; orderTypeId -1 = all types;
-- billState 0 = drafts, 1 = posted, else both; auditStatus 1 = not audited, 2 = audited, else
-- both. search matches partner, staff or bill number; page 0 and 1 are both the first page.
WITH p (页大小, 页码, 起始日期, 结束日期, 类型, 编号, 职员, 单位, 仓库, 审核, 状态, 摘要, 附加, 搜索, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT b.单据ID, b.单据ID AS s_ID, t.名称 AS 单据类型, b.单据日期, b.单据编号, b.金额, b.审核状态, b.单据状态,
       s1.名称 AS 仓库, coalesce(s2.名称, '') AS 仓库2, coalesce(e.职员名称, '') AS 经手人,
       coalesce(c.名称, '') AS 往来单位名称, b.平台编号, b.仓库ID, coalesce(b.仓库ID2, 0) AS 仓库ID2,
       b.往来单位ID, b.摘要, coalesce(m.职员名称, u.登录名, '') AS 制单人
FROM p
JOIN 单据 b
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
LEFT JOIN 仓库 s1 ON s1.仓库ID = b.仓库ID
LEFT JOIN 仓库 s2 ON s2.仓库ID = b.仓库ID2
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 操作员 u ON u.UserID = b.制单人ID
LEFT JOIN 职员 m ON m.职员ID = u.职员ID
WHERE (p.类型 < 0 OR b.单据类型ID = p.类型)
  AND (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
  AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND (coalesce(p.职员, 0) = 0 OR b.职员ID = p.职员)
  AND (coalesce(p.单位, 0) = 0 OR b.往来单位ID = p.单位)
  AND (coalesce(p.仓库, 0) = 0 OR b.仓库ID = p.仓库 OR b.仓库ID2 = p.仓库)
  AND (p.审核 NOT IN (1, 2) OR b.审核状态 = CASE p.审核 WHEN 1 THEN '未审核' ELSE '审核完成' END)
  AND (p.状态 NOT IN (0, 1) OR b.单据状态 = CASE p.状态 WHEN 0 THEN '草稿' ELSE '已过账' END)
  AND b.摘要 LIKE '%' || coalesce(p.摘要, '') || '%'
  AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'
  AND (coalesce(p.搜索, '') = '' OR b.单据编号 LIKE '%' || p.搜索 || '%'
       OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%' OR coalesce(e.职员名称, '') LIKE '%' || p.搜索 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 0
-- Warning counts (HomeFragment.loadWarnList): (uid, date, days) -> 报警项目, 数量; one row per
-- warning the stock data gives (HomeFragment shortens 商品保质期报警 / 负库存预警 to the tile names).
-- Expiry counts batches ending within `days` days of today.
WITH p (UserID, 日期, 天数) AS (SELECT ?, ?, ?)
SELECT '商品保质期报警' AS 报警项目, count(k.商品ID) AS 数量
FROM p LEFT JOIN 库存 k ON k.保质期截止日期 <> '' AND k.实际数量 > 0
    AND k.保质期截止日期 <= date('now', 'localtime', '+' || CAST(p.天数 AS INTEGER) || ' days')
UNION ALL
SELECT '负库存预警', (SELECT count(*) FROM 库存 WHERE 实际数量 < 0);

-- Call 74
-- Audit counts (HomeFragment.loadAuditList): (ordertypeid -1, 4, search "", uid, 1, page 0, 20)
-- -> cols[1] 单据类型, cols[2] 数量: bills still waiting for audit per bill type. The audit list
-- (CommonAuditList.requestAuditList): (ordertypeid, 4, search, uid, 0, page (1-based), pageSize)
-- -> one row per waiting bill of that type: 单据ID, 单据状态 by name, [5] date, [6] number,
-- [7] partner, [8] handler, [10] in-warehouse, [11] out-warehouse, [12] amount, [15] [16] amounts.
-- search matches bill number, partner or maker.
WITH p (单据类型ID, 类别, 搜索, UserID, 汇总, 页码, 页大小) AS (SELECT ?, ?, ?, ?, ?, ?, ?),
w AS (
    SELECT d.单据ID, t.名称 AS 单据类型, d.单据状态, d.审核状态, d.单据日期, d.单据编号,
           coalesce(c.名称, '') AS 往来单位, coalesce(e.职员名称, '') AS 经手人, coalesce(m.登录名, '') AS 制单人,
           coalesce(s2.名称, '') AS 入库仓库, coalesce(s1.名称, '') AS 出库仓库, d.金额, d.摘要, d.附加说明
    FROM 单据 d
    JOIN 单据类型 t ON t.单据类型ID = d.单据类型ID
    LEFT JOIN 往来单位 c ON c.往来单位ID = d.往来单位ID
    LEFT JOIN 职员 e ON e.职员ID = d.职员ID
    LEFT JOIN 操作员 m ON m.UserID = d.制单人ID
    LEFT JOIN 仓库 s1 ON s1.仓库ID = d.仓库ID
    LEFT JOIN 仓库 s2 ON s2.仓库ID = d.仓库ID2, p
    WHERE d.审核状态 = '未审核' AND (p.单据类型ID < 0 OR d.单据类型ID = p.单据类型ID)
      AND (d.单据编号 LIKE '%' || coalesce(p.搜索, '') || '%' OR coalesce(c.名称, '') LIKE '%' || p.搜索 || '%'
           OR coalesce(m.登录名, '') LIKE '%' || p.搜索 || '%'))
SELECT 单据ID, 单据类型, 数量, 单据状态, 审核状态, 单据日期, 单据编号, 往来单位, 经手人, 制单人, 入库仓库, 出库仓库, 金额, 摘要, 附加说明, 出库金额, 入库金额
FROM (
    SELECT 0 AS k, min(单据ID) AS 单据ID, 单据类型, count(*) AS 数量, '' AS 单据状态, '' AS 审核状态, '' AS 单据日期,
           '' AS 单据编号, '' AS 往来单位, '' AS 经手人, '' AS 制单人, '' AS 入库仓库, '' AS 出库仓库, sum(金额) AS 金额,
           '' AS 摘要, '' AS 附加说明, 0 AS 出库金额, 0 AS 入库金额
    FROM w, p WHERE p.汇总 = 1 GROUP BY 单据类型
    UNION ALL
    SELECT 1, 单据ID, 单据类型, 1, 单据状态, 审核状态, 单据日期, 单据编号, 往来单位, 经手人, 制单人, 入库仓库, 出库仓库, 金额,
           摘要, 附加说明, 金额, 金额
    FROM w, p WHERE p.汇总 <> 1)
ORDER BY k, 单据日期 DESC, 单据ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT CASE WHEN 汇总 = 1 THEN 页码 ELSE max(页码, 1) - 1 END * 页大小 FROM p);

-- Call 58
-- Lines of a bill (BaseOrderListFragment.requestGoods): (orderTypeId, billState, billId, uid).
-- The bill must be of the type asked for; billState is not a filter (the id names one bill).
-- 单位 and 发生金额 are what the detail list shows as unit and amount; 库存数量 is the stock of
-- the line's warehouse in the line's unit. InspectListFragment reads columns 3 (name), 5 (unit)
-- and 9 × 10 (amount) by position. GUIdentity (the line's ListID first) ties a split inspection's
-- line to it (Bill2 FLYH). 成本价 / 成本金额 are the line's own (成本价 per base unit, as the editor and
-- StockDetailFragment read it), the stock batch's cost where the line has none; a stocktake
-- collection's (1002) is per line unit (AdjustDetailFragment: 库存数量 × 成本价). 序列号 is the line's
-- stored serial list (comma-separated, as SerialNumChoose gives it), 序列号管理ID the goods' serial flag (BaseOrderListFragment.toGoodsItem keeps it).
WITH p (类型, 状态, 单据ID, UserID) AS (SELECT ?, ?, ?, ?)
SELECT d.ListID, d.商品ID, g.商品编码, g.商品名称, g.规格, n.单位名称, g.型号, u.条码, d.单位ID,
       d.数量, d.单价, n.单位名称 AS 单位, u.换算率, d.仓库ID, coalesce(s.名称, '') AS 仓库名称,
       d.金额, d.金额 AS 发生金额, d.折扣, round(d.单价 * d.折扣 / 100, 4) AS 折后单价,
       round(d.金额 * d.折扣 / 100, 2) AS 折后金额, 0 AS 税率, d.单价 AS 含税单价, d.金额 AS 含税金额,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = d.商品ID AND k.仓库ID = d.仓库ID), 0) / u.换算率 AS 库存数量,
       d.批号, '' AS 出厂日期, '' AS 保质期截止日期, g.保质期, g.保质期单位, g.产地, g.成本算法,
       coalesce(nullif(d.成本价, 0), (SELECT k.成本价 FROM 库存 k WHERE k.商品ID = d.商品ID AND k.仓库ID = d.仓库ID AND k.批号 = d.批号), 0)
           * CASE p.类型 WHEN 1002 THEN u.换算率 ELSE 1 END AS 成本价, d.成本金额,
       0 AS 货位ID, '' AS 货位名称, 0 AS 赠品, d.序列号, g.序列号管理 AS 序列号管理ID, 0 AS 批次单据编号_ID, '' AS 批次单据编号_Code,
       d.商品备注, '' AS 备注1, '' AS 备注2, '' AS 备注3, printf('%08d', d.ListID) || '-0000-0000-0000-000000000000' AS GUIdentity
FROM p
JOIN 单据 b ON b.单据ID = p.单据ID AND b.单据类型ID = p.类型
JOIN 单据明细 d ON d.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 仓库 s ON s.仓库ID = d.仓库ID
ORDER BY d.ListID;

-- Call 137
-- Payment accounts of a bill (OrdersDetail.loadOrderTypeInfo): (billId, orderTypeId).
WITH p (单据ID, 类型) AS (SELECT ?, ?)
SELECT a.账户ID AS Act_ID, a.账户名称 AS Act_Name, f.金额 AS PayMoney, f.收付类型 AS PayType
FROM p
JOIN 单据 b ON b.单据ID = p.单据ID AND b.单据类型ID = p.类型
JOIN 单据收付款 f ON f.单据ID = b.单据ID
JOIN 账户 a ON a.账户ID = f.账户ID
ORDER BY a.账户ID;

-- Call 88
-- Audit history of a bill (VendorDetailFragment): (orderTypeId, billId, uid); the app shows
-- columns 0, 1, 2 and 5 (step, operator, time, remark).
WITH p (类型, 单据ID, UserID) AS (SELECT ?, ?, ?)
SELECT r.操作 AS 审核步骤, r.操作员 AS 审核人, r.时间 AS 审核时间, r.单据ID, r.记录ID, r.意见 AS 审核意见
FROM p
JOIN 单据 b ON b.单据ID = p.单据ID AND b.单据类型ID = p.类型
JOIN 单据审核记录 r ON r.单据ID = b.单据ID
ORDER BY r.时间, r.记录ID;

-- Call Bill2
-- Bill2.api with the bill resubmitted under its negated id (OrdersDetail.deleteBill):
-- (bill id, uid) -> BillID (negative = deleted), Result. Only drafts are deleted.
DELETE FROM 删除请求;
INSERT INTO 删除请求 SELECT p.column1, p.column2, b.单据状态
FROM (VALUES (?, ?)) p LEFT JOIN 单据 b ON b.单据ID = p.column1;
DELETE FROM 单据明细 WHERE 单据ID IN (SELECT 单据ID FROM 删除请求 WHERE 单据状态 = '草稿');
DELETE FROM 单据收付款 WHERE 单据ID IN (SELECT 单据ID FROM 删除请求 WHERE 单据状态 = '草稿');
DELETE FROM 单据审核记录 WHERE 单据ID IN (SELECT 单据ID FROM 删除请求 WHERE 单据状态 = '草稿');
DELETE FROM 单据 WHERE 单据ID IN (SELECT 单据ID FROM 删除请求 WHERE 单据状态 = '草稿');
SELECT CASE WHEN 单据状态 = '草稿' THEN -单据ID ELSE 0 END AS BillID,
       CASE WHEN 单据状态 = '草稿' THEN '删除成功'
            WHEN 单据状态 IS NULL THEN '单据不存在'
            ELSE '只能删除草稿单据' END AS Result
FROM 删除请求;
