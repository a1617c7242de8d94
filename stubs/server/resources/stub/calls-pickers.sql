-- Calls of the "pickers" area (the pickers a bill line uses) of the ERP server stand-in; loaded
-- after calls.sql (see parts.txt).

-- Call 65
-- Units of a goods (UnitChoose; BaseBillFragment3's multi-unit entry): (goodsId, partnerId,
-- warehouseId, 1, 1, uid, orderTypeId, out/in, batch no. / stock id, date / goods type, cost price /
-- price, ss_ID / group id) -> one row per unit, base unit first: 商品ID, DWID, then the four shown
-- columns 单位类型, 单位编码, 单位名称, 换算率, then 条码 and the unit's stock in the warehouse.
WITH p (商品ID, 往来单位ID, 仓库ID, a3, a4, UserID, 单据类型ID, 出入库, a8, a9, a10, a11)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT u.商品ID, u.单位ID AS DWID,
       CASE WHEN u.基本单位 = 1 THEN '基本单位' ELSE '辅助单位' END AS 单位类型,
       coalesce(nullif(i.编码, ''), CAST(u.单位ID AS TEXT)) AS 单位编码, n.单位名称, u.换算率, u.条码,
       round(coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = u.商品ID
                       AND (coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID)), 0) / u.换算率, 4) AS 库存数量,
       round(coalesce((SELECT sum(k.可用数量) FROM 库存 k WHERE k.商品ID = u.商品ID
                       AND (coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID)), 0) / u.换算率, 4) AS 可用数量
FROM p JOIN 商品单位 u ON u.商品ID = p.商品ID
JOIN 计量单位 n ON n.单位ID = u.单位ID
LEFT JOIN 计量单位信息 i ON i.单位ID = u.单位ID
ORDER BY u.基本单位 DESC, u.换算率;

-- Call 66
-- Prices of one goods unit (GoodsPriceChoose), read by position: (goodsId, unitId, uid, partnerId)
-- -> one row: 商品ID, 单位ID, 最近折后进价, 最近含税进价, 预设售价1..10, 零售价, 最近进价, 最近售价,
-- 最低售价, 会员价, 客户最低售价 (the least price this partner was sold the unit at on a posted
-- sales bill, else the unit's 最低售价).
WITH p (商品ID, 单位ID, UserID, 往来单位ID) AS (SELECT ?, ?, ?, ?),
     v (名, 价) AS (SELECT k.价格名, k.价格 FROM 商品单位价格 k, p WHERE k.商品ID = p.商品ID AND k.单位ID = p.单位ID)
SELECT u.商品ID, u.单位ID, u.最近进价 AS 最近折后进价, u.最近进价 AS 最近含税进价,
       u.预设售价1, u.预设售价2, u.预设售价3,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格4'), 0) AS 预设售价4,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格5'), 0) AS 预设售价5,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格6'), 0) AS 预设售价6,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格7'), 0) AS 预设售价7,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格8'), 0) AS 预设售价8,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格9'), 0) AS 预设售价9,
       coalesce((SELECT 价 FROM v WHERE 名 = '价格10'), 0) AS 预设售价10,
       u.零售价, u.最近进价, u.最近售价, u.最低售价, u.会员价,
       coalesce((SELECT min(d.单价) FROM 单据明细 d JOIN 单据 b ON b.单据ID = d.单据ID
                 WHERE b.单据类型ID = 1 AND b.单据状态 = '已过账' AND b.往来单位ID = p.往来单位ID
                   AND d.商品ID = u.商品ID AND d.单位ID = u.单位ID), u.最低售价) AS 客户最低售价
FROM p JOIN 商品单位 u ON u.商品ID = p.商品ID AND u.单位ID = p.单位ID;

-- Call 100
-- Sold batches of a goods (GoodsBatchFilter, e.g. for a sales return): (pageSize, page, goodsId,
-- warehouseId (0 = all), start date, end date, uid) -> per batch and warehouse of the posted sales
-- bills in the dates (lines with a batch no.): 商品ID, 商品名称, 批号, 出厂日期, 保质期截止日期, 销量 (base units), 仓库ID,
-- 仓库名称, 单位ID, 单位名称, 换算率 (the base unit), 数量 (0: typed in the picker), 序列号, Ser_ID.
WITH p (页大小, 页码, 商品ID, 仓库ID, 开始日期, 结束日期, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
SELECT g.商品ID, g.商品名称, d.批号, max(d.出厂日期) AS 出厂日期, max(d.保质期截止日期) AS 保质期截止日期,
       sum(d.数量 * u.换算率) AS 销量, w.仓库ID, w.名称 AS 仓库名称,
       bu.单位ID, n.单位名称, bu.换算率, 0 AS 数量,
       coalesce(group_concat(nullif(d.序列号, ''), ','), '') AS 序列号, g.序列号管理 AS Ser_ID
FROM p JOIN 单据明细 d ON d.商品ID = p.商品ID
JOIN 单据 b ON b.单据ID = d.单据ID AND b.单据类型ID = 1 AND b.单据状态 = '已过账'
            AND b.单据日期 BETWEEN p.开始日期 AND p.结束日期
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 商品单位 bu ON bu.商品ID = d.商品ID AND bu.基本单位 = 1
JOIN 计量单位 n ON n.单位ID = bu.单位ID
JOIN 仓库 w ON w.仓库ID = coalesce(d.仓库ID, b.仓库ID)
WHERE d.批号 <> '' AND (coalesce(p.仓库ID, 0) = 0 OR w.仓库ID = p.仓库ID)
GROUP BY d.批号, w.仓库ID
ORDER BY d.批号, w.仓库ID
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 110
-- Serial numbers in stock of a goods (SerialNumChoose picking them for an out line): (goodsId,
-- warehouseId (0 = all), trayId, pageSize, page, uid, search) -> 序列号, 仓库ID, 仓库名称 of the
-- numbers taken in and not yet out.
WITH p (商品ID, 仓库ID, 货位ID, 页大小, 页码, UserID, 搜索) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
SELECT s.序列号, s.仓库ID, w.名称 AS 仓库名称
FROM p JOIN 序列号 s ON s.商品ID = p.商品ID AND s.出库单据ID IS NULL
       AND (coalesce(p.仓库ID, 0) = 0 OR s.仓库ID = p.仓库ID)
LEFT JOIN 仓库 w ON w.仓库ID = s.仓库ID
WHERE coalesce(p.搜索, '') = '' OR s.序列号 LIKE '%' || p.搜索 || '%'
ORDER BY s.序列号
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 107
-- Delivery addresses of a partner or member card (DeliveryAddChoose, BillItemPresenter's default
-- contact): (pageSize, page, partnerId, cardId) -> 地址, 联系人, 手机, 联系电话: the card's own
-- addresses when a card is given, else the partner's (its address of record first).
WITH p (页大小, 页码, 往来单位ID, 卡ID) AS (SELECT ?, ?, ?, ?),
     a (序, 地址, 联系人, 手机, 联系电话) AS (
    SELECT 0, c.地址, c.联系人, c.手机, c.联系电话 FROM p JOIN 往来单位 c ON c.往来单位ID = p.往来单位ID
    WHERE coalesce(p.卡ID, 0) = 0 AND c.地址 <> ''
    UNION ALL
    SELECT s.地址ID, s.地址, s.联系人, s.手机, s.联系电话 FROM p JOIN 送货地址 s
    ON (coalesce(p.卡ID, 0) <> 0 AND s.卡ID = p.卡ID) OR (coalesce(p.卡ID, 0) = 0 AND s.往来单位ID = p.往来单位ID))
SELECT 地址, 联系人, 手机, 联系电话 FROM a ORDER BY 序
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 90
-- Stock batches of a goods in a warehouse (BatchSelectSheet via GoodsSelectListActivity, bill
-- lines): (goodsId, warehouseId (0 = all), server date, uid, pageSize, page (0 = first), unit,
-- tray / quantity, orderTypeId) -> per batch in stock (base units): 批号, 出厂日期, 保质期截止日期,
-- 有效天数 (days left from the date), 货位ID, 货位名称, 成本价, 可用数量, 实际数量, 数量 (0: typed in
-- the sheet), 批次单据编号_ID, 批次单据编号_Code, 批次赠送标识, 仓库ID, 仓库名称, and the warehouse's 货位管理
-- as the line's outTray/inTray, as Call 60's rows carry it.
WITH p (商品ID, 仓库ID, 日期, UserID, 页大小, 页码, a6, a7, 单据类型ID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT k.批号, k.出厂日期, k.保质期截止日期,
       CASE WHEN k.保质期截止日期 <> '' THEN CAST(julianday(k.保质期截止日期) - julianday(substr(p.日期, 1, 10)) AS INTEGER)
            ELSE '' END AS 有效天数,
       0 AS 货位ID, '' AS 货位名称, k.成本价, k.可用数量, k.实际数量, 0 AS 数量,
       0 AS 批次单据编号_ID, '' AS 批次单据编号_Code, 0 AS 批次赠送标识, w.仓库ID, w.名称 AS 仓库名称,
       w.货位管理 AS outTray, w.货位管理 AS inTray
FROM p JOIN 库存 k ON k.商品ID = p.商品ID AND (coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID)
JOIN 仓库 w ON w.仓库ID = k.仓库ID
WHERE k.实际数量 > 0
ORDER BY k.保质期截止日期, k.批号, w.仓库ID
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT max(页码, 0) * max(页大小, 0) FROM p);
