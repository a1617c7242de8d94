-- Calls of the bill pickers of area "pickers2". Same rules as calls.sql: the app's positional
-- parameters bind in order to the ?; a first CTE p(…) takes each once.
-- Parameters and columns: /work/shared/ref/server.md §2.3, §2.5, §2.6, checked against the callers
-- (SalesHistory, ImportHistoryPcResult + ProductDetailAdapter, OrderCartPresenter,
-- OrderProductFragment).

-- Call 130
-- Sales history of a goods (SalesHistory, from a bill line's 历史售价): (pageSize, page, start date,
-- end date, goods id, partner id, warehouse id, uid, department id, staff id); 0 = any partner /
-- warehouse / department / staff. The lines of posted sales bills in the date range, newest first:
-- ProdName, DWname (the line's unit), DisPrice (the price after discount).
WITH p (页大小, 页码, 开始日期, 结束日期, 商品ID, 往来单位ID, 仓库ID, UserID, 部门ID, 职员ID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT b.单据编号, b.单据日期, coalesce(c.名称, '') AS 往来单位, g.商品名称 AS ProdName, n.单位名称 AS DWname,
       d.数量, d.单价, round(d.单价 * d.折扣 / 100, 4) AS DisPrice
FROM p
JOIN 单据 b ON b.单据类型ID = 1 AND b.单据状态 = '已过账' AND b.单据日期 BETWEEN p.开始日期 AND p.结束日期
JOIN 单据明细 d ON d.单据ID = b.单据ID AND d.商品ID = p.商品ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
WHERE (p.往来单位ID = 0 OR b.往来单位ID = p.往来单位ID)
  AND (p.仓库ID = 0 OR d.仓库ID = p.仓库ID)
  AND (p.部门ID = 0 OR b.部门ID = p.部门ID)
  AND (p.职员ID = 0 OR b.职员ID = p.职员ID)
ORDER BY b.单据日期 DESC, b.单据ID DESC, d.ListID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 183
-- History batch lines of a source line (ImportHistoryPcResult): (调单明细ID = ListID of the line,
-- uid). The lines of the posted sales bills of the same partner that sent the same goods out, one
-- row per line (batch): 出库数量 = the line's quantity, 已退入库数量 = what posted sales returns (4)
-- of that partner brought back of the goods' batch, 数量 = what is left to return.
WITH p (调单明细ID, UserID) AS (SELECT ?, ?),
     src AS (SELECT d.商品ID, b.往来单位ID FROM p JOIN 单据明细 d ON d.ListID = p.调单明细ID JOIN 单据 b ON b.单据ID = d.单据ID),
     back AS (SELECT b.往来单位ID, d.商品ID, d.批号, sum(d.数量) AS 数量 FROM 单据 b JOIN 单据明细 d ON d.单据ID = b.单据ID
              WHERE b.单据类型ID = 4 AND b.单据状态 = '已过账' GROUP BY b.往来单位ID, d.商品ID, d.批号)
SELECT d.ListID, d.商品ID, g.商品名称, g.商品编码, b.单据编号, b.单据日期,
       d.数量 - coalesce(r.数量, 0) AS 数量, d.数量 AS 出库数量, coalesce(r.数量, 0) AS 已退入库数量,
       d.单位ID, n.单位名称 AS 单位, d.仓库ID, coalesce(s.名称, '') AS 仓库, '' AS 货位, b.单据编号 AS 批次, d.批号,
       d.出厂日期, d.保质期截止日期, d.赠品 AS 库存赠品, d.单价 AS 成本单价
FROM src
JOIN 单据 b ON b.往来单位ID = src.往来单位ID AND b.单据类型ID = 1 AND b.单据状态 = '已过账'
JOIN 单据明细 d ON d.单据ID = b.单据ID AND d.商品ID = src.商品ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 仓库 s ON s.仓库ID = d.仓库ID
LEFT JOIN back r ON r.往来单位ID = b.往来单位ID AND r.商品ID = d.商品ID AND r.批号 = d.批号
ORDER BY b.单据日期 DESC, d.ListID;

-- Call 303
-- Points a member card earns for a cart (OrderCartPresenter, ≤ 100 lines a request): (orderTypeId,
-- card no., payable amount, points money, "goodsId,gift,incTaxMoney,special,qty;…", uid). The
-- amounts of the lines that are neither gifts nor special prices, one point per 积分金额 of the
-- card, whole points; 0 for a card without points (积分类型 0) or an unknown card.
WITH RECURSIVE p (类型, 卡号, 应付, 积分抵扣, 串, UserID) AS (SELECT ?, ?, ?, ?, ?, ?),
     item (项, 余) AS (SELECT '', p.串 || ';' FROM p
                       UNION ALL SELECT substr(余, 1, instr(余, ';') - 1), substr(余, instr(余, ';') + 1) FROM item WHERE 余 <> ''),
     part (商品, 余) AS (SELECT substr(项, 1, instr(项, ',') - 1), substr(项, instr(项, ',') + 1) FROM item WHERE 项 <> ''),
     line (赠品, 金额, 特价) AS (
         SELECT CAST(substr(余, 1, instr(余, ',') - 1) AS INTEGER),
                CAST(substr(substr(余, instr(余, ',') + 1), 1, instr(substr(余, instr(余, ',') + 1), ',') - 1) AS REAL),
                CAST(substr(substr(substr(余, instr(余, ',') + 1), instr(substr(余, instr(余, ',') + 1), ',') + 1), 1, 1) AS INTEGER)
         FROM part)
SELECT coalesce((SELECT CASE WHEN m.积分类型 = 1 AND m.积分金额 > 0
                             THEN CAST((SELECT coalesce(sum(金额), 0) FROM line WHERE 赠品 = 0 AND 特价 = 0) / m.积分金额 AS INTEGER)
                             ELSE 0 END
                 FROM 会员卡 m, p WHERE m.卡号 = p.卡号), 0) AS 积分;

-- Call 133
-- Lines of source orders to import (OrderProductFragment): (pageSize, page, orderTypeId + 5,
-- orderTypeId, staffId, goodsId, partnerId, trayId, stockId, auditStatus, 0, billState, endDate,
-- showNe, uid); 0 = any staff / goods / partner / warehouse, auditStatus 1 未审核 / 2 审核完成,
-- billState 1 草稿 / 2 已过账, else any. The source type is the third parameter: OrderProductFragment
-- sends orderTypeId + 5, which is the order type for the sales (1 → 6) and purchase (0 → 5) bills;
-- from the warehouse bills it is their own type + 5, so 136 (仓库出库单) reads sales orders (6) and
-- 135 (仓库入库单) purchase orders (5). ProductSelectFragment sends the source bill type itself
-- (销售单 1, 仓库出库单 136 …). showNe 1 keeps the lines not yet executed in full (数量 > 执行数量).
-- 到货数量 / 出库数量 = what was executed so far.
WITH p (页大小, 页码, 源类型, 类型, 职员ID, 商品ID, 往来单位ID, 货位ID, 仓库ID, 审核, 保留, 状态, 结束日期, 未完成, UserID)
       AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
     q AS (SELECT p.*, CASE WHEN p.源类型 = p.类型 + 5 AND p.类型 = 136 THEN 6 WHEN p.源类型 = p.类型 + 5 AND p.类型 = 135 THEN 5 ELSE p.源类型 END AS 订单类型 FROM p)
SELECT b.单据ID AS 订单单据ID, d.ListID AS 订单明细ID, b.单据编号, b.单据日期, b.单据类型ID AS 单据类型, b.单据状态, b.审核状态,
       b.往来单位ID, coalesce(c.名称, '') AS 往来单位名称, b.职员ID AS 经手人ID, coalesce(e.职员名称, '') AS 经手人名称,
       coalesce(b.部门ID, 0) AS 部门ID, coalesce(dp.部门名称, '') AS 部门名称,
       coalesce(d.仓库ID, b.仓库ID, 0) AS 仓库ID, coalesce(s.名称, '') AS 仓库名称,
       coalesce(d.仓库ID, 0) AS 明细仓库ID, coalesce(s.名称, '') AS 明细仓库名称, coalesce(s.货位管理, 0) AS 货位管理方式,
       d.商品ID, g.商品名称, g.商品编码, g.规格 AS 商品规格, g.型号 AS 商品型号, g.产地 AS 商品产地, u.条码 AS 商品条码,
       CASE WHEN g.保质期 > 0 THEN g.保质期 || g.保质期单位 ELSE '' END AS 保质期, g.成本算法, g.商品属性,
       g.序列号管理 AS 序列号管理方式, 0 AS 批号及保质期管理,
       d.单位ID, n.单位名称 AS 单位, u.换算率, d.数量, d.执行数量 AS 到货数量, d.执行数量 AS 出库数量,
       d.单价, d.金额, d.折扣, d.折后单价, d.折后金额, d.税率, d.含税单价, d.含税金额, d.成本价 AS 成本价格, d.成本金额,
       coalesce((SELECT sum(k.可用数量) FROM 库存 k WHERE k.商品ID = d.商品ID AND k.仓库ID = d.仓库ID), 0) / u.换算率 AS 可用数量,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = d.商品ID AND k.仓库ID = d.仓库ID), 0) / u.换算率 AS 库存数量,
       d.批号, d.出厂日期, d.保质期截止日期, CASE WHEN d.赠品 = 1 THEN 'true' ELSE 'false' END AS 赠品, 'false' AS 不允许赠送,
       d.商品备注, '' AS 备注1, '' AS 备注2, '' AS 备注3, '' AS 特价, '' AS 批次, 0 AS 货位ID, '' AS 货位名称,
       0 AS 第二计量单位ID, '' AS 第二计量单位, 0 AS 第二换算率, 0 AS 第二计量数量, '' AS 序列号
FROM q
JOIN 单据 b ON b.单据类型ID = q.订单类型
JOIN 单据明细 d ON d.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
LEFT JOIN 部门 dp ON dp.部门ID = b.部门ID
LEFT JOIN 仓库 s ON s.仓库ID = coalesce(d.仓库ID, b.仓库ID)
WHERE (q.职员ID <= 0 OR b.职员ID = q.职员ID)
  AND (q.商品ID <= 0 OR d.商品ID = q.商品ID)
  AND (q.往来单位ID <= 0 OR b.往来单位ID = q.往来单位ID)
  AND (q.仓库ID <= 0 OR coalesce(d.仓库ID, b.仓库ID) = q.仓库ID)
  AND (q.审核 NOT IN (1, 2) OR b.审核状态 = CASE q.审核 WHEN 1 THEN '未审核' ELSE '审核完成' END)
  AND (q.状态 NOT IN (1, 2) OR b.单据状态 = CASE q.状态 WHEN 1 THEN '草稿' ELSE '已过账' END)
  AND (coalesce(q.结束日期, '') = '' OR b.单据日期 <= q.结束日期)
  AND (q.未完成 = 0 OR d.数量 > d.执行数量)
ORDER BY b.单据日期 DESC, b.单据ID DESC, d.ListID
LIMIT (SELECT 页大小 FROM q) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM q);
