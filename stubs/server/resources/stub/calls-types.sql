-- Calls of the "types" area (returns, exchanges, orders, purchase and stock bills).

-- Call 141
-- Goods info + price of a stock-transfer line (BillGoodsPresenter.loadGoodsInfo): (orderTypeId,
-- goodsId, clientId, unitId, warehouse of the line's side, out warehouse, priceTypeId, staffId,
-- billDate, uid, 1, billNo, billId, now, quantity, trayId, batchNo/-1, batchId/-1, gift/-1,
-- produceDate, expireDate, projectId, listRecordId). One row: the unit's cost in the line's
-- warehouse (stock cost × unit rate, else its latest purchase price) as 单价 and per base unit as
-- 成本单价 (the line's 成本价, read as [成本价]*[数量]*[换算率]), and as the
-- _1 set (used when permission 0001400008 is on) the unit's retail price; 库存数量 in that unit.
WITH p (类型, 商品, 客户, 单位, 仓库, 出库仓库, 价格类型, 职员, 日期, 用户, 一, 编号, 单据, 现在, 数量, 货位,
         批号, 批次, 赠品, 生产日期, 截止日期, 项目, 明细)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
     c (商品, 成本) AS (SELECT p.商品, (SELECT max(k.成本价) FROM 库存 k WHERE k.商品ID = p.商品 AND k.仓库ID = p.出库仓库
                                      AND k.成本价 > 0) FROM p)
SELECT round(coalesce(c.成本 * u.换算率, u.最近进价), 4) AS 单价, 100 AS 折扣, 0 AS 税率, '' AS 特价,
       round(coalesce(c.成本, u.最近进价 / u.换算率), 4) AS 成本单价, '成本价' AS 取价类型, '' AS 序列号,
       u.零售价 AS 单价_1, 100 AS 折扣_1, '' AS 特价_1, '零售价' AS 取价类型_1,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = p.商品 AND k.仓库ID = p.仓库), 0) / u.换算率 AS 库存数量
FROM p
JOIN c ON c.商品 = p.商品
JOIN 商品单位 u ON u.商品ID = p.商品 AND u.单位ID = p.单位;
