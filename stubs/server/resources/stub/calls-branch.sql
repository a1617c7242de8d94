-- Calls of area "branch" (branch bills, branch picker).

-- Call 142
-- Branches (BranchGroupChoice): (pageSize, page, queryBranch, sortMode, search, status,
-- includestop, ordertypeid, 0, 0, report, uid) -> 机构ID, 编码, 名称 and the branch's balances
-- before this bill from its posted branch bills: 此前应收 = shipments (150) less shipment returns
-- (152), 此前应付 = receipts (151) less receipt returns (153). search matches name or code;
-- stopped branches are listed only with status 0 and includestop 1.
WITH p (页大小, 页码, 查询, 排序, 搜索, 状态, 含停用, 类型, 保留1, 保留2, 报表, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
s (机构ID, 应收, 应付) AS (
    SELECT b.机构ID,
           sum(CASE b.单据类型ID WHEN 150 THEN b.金额 WHEN 152 THEN -b.金额 ELSE 0 END),
           sum(CASE b.单据类型ID WHEN 151 THEN b.金额 WHEN 153 THEN -b.金额 ELSE 0 END)
    FROM 单据 b WHERE b.单据状态 = '已过账' AND b.机构ID IS NOT NULL GROUP BY b.机构ID)
SELECT g.机构ID, g.机构编码 AS 编码, g.名称, coalesce(s.应收, 0) AS 此前应收, coalesce(s.应付, 0) AS 此前应付, g.停用
FROM p JOIN 机构 g LEFT JOIN s ON s.机构ID = g.机构ID
WHERE (g.停用 = 0 OR (p.状态 = 0 AND p.含停用 = 1))
  AND (coalesce(p.搜索, '') = '' OR g.名称 LIKE '%' || p.搜索 || '%' OR g.机构编码 LIKE '%' || p.搜索 || '%')
ORDER BY g.机构编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 157
-- Lines of posted branch bills to import (OrderListFragment): (pageSize, page, source type,
-- importing type, startDate, endDate, orderNo, '', branchId, notes, additional, uid). Empty dates
-- / 0 branch / '' texts filter nothing. 到货数量 is what the lines imported from the line so far
-- (机构引单) hold; lines with nothing left are not listed. 折扣 is in percent, as the client saves
-- it; 换算率 is the line's unit's and 含税单价 its taxed price, which the imported line's amounts
-- take. 机构 is the bill's branch (the one it is for), 往来机构 the branch of its maker (the one it
-- comes from); branchId matches either.
WITH p (页大小, 页码, 源类型, 本类型, 起始日期, 结束日期, 编号, 保留, 机构, 摘要, 附加, UserID)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
l AS (
    SELECT d.*, coalesce((SELECT sum(x.数量) FROM 机构引单 r
                          JOIN 单据明细 x ON x.单据ID = r.单据ID AND x.行号 = r.行号
                          WHERE r.源明细ID = d.ListID), 0) AS 已执行
    FROM 单据明细 d)
SELECT b.单据ID, b.单据编号, b.单据日期, l.ListID AS 明细ID, l.商品ID, g.商品名称, g.商品编码, g.规格 AS 商品规格,
       g.型号 AS 商品型号, coalesce(u.条码, '') AS 条码, l.单位ID, m.单位名称 AS 单位, u.换算率, l.数量, l.已执行 AS 到货数量,
       l.数量 AS 确认数量, l.金额 AS 确认金额, l.单价, l.折扣,
       CASE WHEN l.折后单价 = 0 THEN l.单价 ELSE l.折后单价 END AS 折后单价,
       l.金额, CASE WHEN l.折后金额 = 0 THEN l.金额 ELSE l.折后金额 END AS 折后金额,
       CASE WHEN l.含税单价 = 0 THEN l.单价 ELSE l.含税单价 END AS 含税单价,
       CASE WHEN l.含税金额 = 0 THEN l.金额 ELSE l.含税金额 END AS 含税金额, l.税率, l.成本价, l.批号, l.商品备注,
       b.机构ID, o.机构编码, o.名称 AS 机构名称, k.机构ID AS 往来机构ID, k.机构编码 AS 往来机构编码, k.名称 AS 往来机构名称,
       l.仓库ID AS 明细仓库ID, coalesce(w.名称, '') AS 明细仓库名称, coalesce(e.职员名称, '') AS 经手人名称,
       b.摘要, b.附加说明, '' AS 保质期, w.货位管理 AS 货位管理方式, 0 AS 序列号管理方式
FROM p
JOIN 单据 b ON b.单据类型ID = p.源类型 AND b.单据状态 = '已过账'
JOIN l ON l.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = l.商品ID
JOIN 计量单位 m ON m.单位ID = l.单位ID
LEFT JOIN 商品单位 u ON u.商品ID = l.商品ID AND u.单位ID = l.单位ID
LEFT JOIN 机构 o ON o.机构ID = b.机构ID
LEFT JOIN 操作员 mk ON mk.UserID = b.制单人ID
LEFT JOIN 机构 k ON k.机构ID = mk.机构ID
LEFT JOIN 仓库 w ON w.仓库ID = l.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE l.数量 > l.已执行
  AND (coalesce(p.起始日期, '') = '' OR b.单据日期 >= p.起始日期)
  AND (coalesce(p.结束日期, '') = '' OR b.单据日期 <= p.结束日期)
  AND b.单据编号 LIKE '%' || coalesce(p.编号, '') || '%'
  AND (coalesce(p.机构, 0) = 0 OR b.机构ID = p.机构 OR k.机构ID = p.机构)
  AND b.摘要 LIKE '%' || coalesce(p.摘要, '') || '%'
  AND b.附加说明 LIKE '%' || coalesce(p.附加, '') || '%'
ORDER BY b.单据日期 DESC, b.单据ID DESC, l.行号, l.ListID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call Branch-bill
-- After the save of a branch bill (stub.BranchApi): (branch id, bill id) -> the bill's branch.
UPDATE 单据 SET 机构ID = nullif(?, 0) WHERE 单据ID = ?;

-- Call Branch-link
-- A line of a saved branch bill imported from a source line: (bill id, line number, source line id).
INSERT OR REPLACE INTO 机构引单 (单据ID, 行号, 源明细ID) VALUES (?, ?, ?);
