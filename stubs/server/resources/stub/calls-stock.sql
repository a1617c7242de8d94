-- The "stock" area's Calls (stub.StockApi): the stock transfer's second half.

-- Call Transfer-in
-- A posted stock transfer (7, StockApi.transfer): the WL save took its lines out of the
-- out-warehouse (单据.仓库ID, direction 1); this puts the same base quantities, batch by batch,
-- into the in-warehouse (单据.仓库ID2), and the serials it took out back in stock there. (billId, billId, billId)
INSERT OR IGNORE INTO 库存 (商品ID, 仓库ID, 批号, 出厂日期, 保质期截止日期, 成本价)
SELECT d.商品ID, b.仓库ID2, d.批号, d.出厂日期, d.保质期截止日期, d.成本价
FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID AND b.单据类型ID = 7 AND b.单据状态 = '已过账' AND b.仓库ID2 IS NOT NULL
JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
WHERE d.单据ID = ? AND d.方向 = 1;
UPDATE 库存 SET 实际数量 = 库存.实际数量 + m.变动, 可用数量 = 库存.可用数量 + m.变动
FROM (SELECT d.商品ID, b.仓库ID2 AS 仓库ID, d.批号, sum(d.数量 * u.换算率) AS 变动
      FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID AND b.单据类型ID = 7 AND b.单据状态 = '已过账' AND b.仓库ID2 IS NOT NULL
      JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
      JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
      WHERE d.单据ID = ? AND d.方向 = 1 GROUP BY d.商品ID, b.仓库ID2, d.批号) m
WHERE 库存.商品ID = m.商品ID AND 库存.仓库ID = m.仓库ID AND 库存.批号 = m.批号;
UPDATE 序列号 SET 仓库ID = b.仓库ID2, 出库单据ID = NULL
FROM 单据 b WHERE b.单据ID = ? AND b.单据类型ID = 7 AND b.单据状态 = '已过账' AND b.仓库ID2 IS NOT NULL
  AND 序列号.出库单据ID = b.单据ID;
