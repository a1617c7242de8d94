-- The SQL of the "goods" area's Calls (goods, units, stock, warnings, members, photos, sign-in),
-- loaded after calls.sql; conventions as there. Pages are 1-based (0 is the first page too); a
-- page size of 0 means every row. Parameters and columns: /work/shared/ref/server.md §2.3, §2.5,
-- checked against the callers named at each Call.

-- Call 12
-- Goods list (GoodsManage, NewMainActivity's scan via GoodsManage "filter"): (pageSize, page,
-- categoryId (0 = all), search text, uid, "", "", "", 停用 values allowed ("0,2,3" normal goods
-- only, "0,1,2,3" all)) -> goods rows; column 0 is the goods id (GoodsListAdapter keywords[0]),
-- column 8 the available quantity (keywords[8]). The text matches name, code, any unit's
-- barcode, spec, model and mnemonic.
WITH p (页大小, 页码, 类别ID, 搜索, UserID, 备用1, 备用2, 备用3, 状态集) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT g.商品ID, g.商品名称, g.商品ID AS s_ID, g.商品编码 AS 编码, g.规格, g.型号,
       coalesce(b.条码, '') AS 商品条码, coalesce(b.单位名称, '') AS 单位名称,
       coalesce((SELECT sum(s.可用数量) FROM 商品仓库库存 s WHERE s.商品ID = g.商品ID), 0) AS 可用数量,
       coalesce(b.最近售价, 0) AS 最近售价,
       coalesce((SELECT sum(s.实际数量) FROM 商品仓库库存 s WHERE s.商品ID = g.商品ID), 0) AS 现存量,
       CASE g.停用 WHEN 1 THEN '停用' ELSE '正常' END AS 状态, g.图片序号集合
FROM p JOIN 商品 g ON g.类别 = 0
LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
WHERE instr(',' || replace(coalesce(p.状态集, '0,1,2,3'), ' ', '') || ',', ',' || g.停用 || ',') > 0
  AND (coalesce(p.类别ID, 0) = 0 OR g.s_fullid LIKE (SELECT c.s_fullid FROM 商品 c WHERE c.商品ID = p.类别ID) || '.%')
  AND (coalesce(p.搜索, '') = '' OR g.商品名称 LIKE '%' || p.搜索 || '%' OR g.商品编码 LIKE '%' || p.搜索 || '%'
       OR g.规格 LIKE '%' || p.搜索 || '%' OR g.型号 LIKE '%' || p.搜索 || '%' OR g.助记码 LIKE '%' || p.搜索 || '%'
       OR EXISTS (SELECT 1 FROM 商品单位 u WHERE u.商品ID = g.商品ID AND u.条码 <> '' AND u.条码 = p.搜索))
ORDER BY g.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 12/5
-- NowStockSearch's form of Call 12 for a scanned code: (pageSize, page, categoryId, code, uid)
-- -> the goods whose code or a unit's barcode is the code, as Call 12 lists them (its 商品名称
-- fills the search).
WITH p (页大小, 页码, 类别ID, 搜索, UserID) AS (SELECT ?, ?, ?, ?, ?)
SELECT g.商品ID, g.商品名称, g.商品ID AS s_ID, g.商品编码 AS 编码, g.规格, g.型号,
       coalesce(b.条码, '') AS 商品条码, coalesce(b.单位名称, '') AS 单位名称
FROM p JOIN 商品 g ON g.类别 = 0
LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
WHERE g.商品编码 = p.搜索 OR EXISTS (SELECT 1 FROM 商品单位 u WHERE u.商品ID = g.商品ID AND u.条码 <> '' AND u.条码 = p.搜索)
ORDER BY g.商品编码;

-- Call 13
-- One goods record (GoodsDescription; its edit button hands the row to GoodsAddActivity as the
-- extras GoodsAddActivity.loadDefaults reads): (goodsId, uid) -> master fields, base unit
-- (单位, 单位ID, 条码, prices under the goods price keys) and 辅助单位1 / 辅助单位2 (ID, 名称, 条码,
-- 换算率 and prices, each prefixed). Offline bind p0.
WITH p (商品ID, UserID) AS (SELECT ?, ?)
SELECT g.商品ID, g.商品名称 AS 名称, g.商品编码 AS 编码, g.助记码, g.规格, g.型号, g.别名, g.产地,
       g.成本算法, g.序列号管理, g.商品属性, coalesce(c.商品名称, '') AS 父类名称, g.父类ID,
       g.图片序号集合, g.保质期, g.保质期单位,
       coalesce(n0.单位名称, '') AS 单位, coalesce(u0.单位ID, '') AS 单位ID, coalesce(u0.条码, '') AS 条码,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格1'), '') AS 价格1,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格2'), '') AS 价格2,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格3'), '') AS 价格3,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格4'), '') AS 价格4,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格5'), '') AS 价格5,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格6'), '') AS 价格6,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格7'), '') AS 价格7,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格8'), '') AS 价格8,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格9'), '') AS 价格9,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '价格10'), '') AS 价格10,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '零售价'), '') AS 零售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '最低售价'), '') AS 最低售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '会员价'), '') AS 会员价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '参考进价'), '') AS 参考进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '批发价'), '') AS 批发价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '最近进价'), '') AS 最近进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u0.单位ID AND v.价格名 = '最近售价'), '') AS 最近售价,
       coalesce(u1.单位ID, '') AS 辅助单位1ID, coalesce(n1.单位名称, '') AS 辅助单位1名称,
       coalesce(u1.条码, '') AS 辅助单位1条码, coalesce(u1.换算率, '') AS 辅助单位1换算率,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格1'), '') AS 辅助单位1价格1,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格2'), '') AS 辅助单位1价格2,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格3'), '') AS 辅助单位1价格3,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格4'), '') AS 辅助单位1价格4,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格5'), '') AS 辅助单位1价格5,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格6'), '') AS 辅助单位1价格6,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格7'), '') AS 辅助单位1价格7,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格8'), '') AS 辅助单位1价格8,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格9'), '') AS 辅助单位1价格9,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '价格10'), '') AS 辅助单位1价格10,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '零售价'), '') AS 辅助单位1零售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '最低售价'), '') AS 辅助单位1最低售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '会员价'), '') AS 辅助单位1会员价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '参考进价'), '') AS 辅助单位1参考进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '批发价'), '') AS 辅助单位1批发价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '最近进价'), '') AS 辅助单位1最近进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u1.单位ID AND v.价格名 = '最近售价'), '') AS 辅助单位1最近售价,
       coalesce(u2.单位ID, '') AS 辅助单位2ID, coalesce(n2.单位名称, '') AS 辅助单位2名称,
       coalesce(u2.条码, '') AS 辅助单位2条码, coalesce(u2.换算率, '') AS 辅助单位2换算率,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格1'), '') AS 辅助单位2价格1,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格2'), '') AS 辅助单位2价格2,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格3'), '') AS 辅助单位2价格3,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格4'), '') AS 辅助单位2价格4,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格5'), '') AS 辅助单位2价格5,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格6'), '') AS 辅助单位2价格6,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格7'), '') AS 辅助单位2价格7,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格8'), '') AS 辅助单位2价格8,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格9'), '') AS 辅助单位2价格9,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '价格10'), '') AS 辅助单位2价格10,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '零售价'), '') AS 辅助单位2零售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '最低售价'), '') AS 辅助单位2最低售价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '会员价'), '') AS 辅助单位2会员价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '参考进价'), '') AS 辅助单位2参考进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '批发价'), '') AS 辅助单位2批发价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '最近进价'), '') AS 辅助单位2最近进价,
       coalesce((SELECT v.价格 FROM 商品单位价格 v WHERE v.商品ID = g.商品ID AND v.单位ID = u2.单位ID AND v.价格名 = '最近售价'), '') AS 辅助单位2最近售价
FROM p JOIN 商品 g ON g.商品ID = p.商品ID AND g.类别 = 0
LEFT JOIN 商品 c ON c.商品ID = g.父类ID
LEFT JOIN 商品单位序 u0 ON u0.商品ID = g.商品ID AND u0.单位序 = 0
LEFT JOIN 计量单位 n0 ON n0.单位ID = u0.单位ID
LEFT JOIN 商品单位序 u1 ON u1.商品ID = g.商品ID AND u1.单位序 = 1
LEFT JOIN 计量单位 n1 ON n1.单位ID = u1.单位ID
LEFT JOIN 商品单位序 u2 ON u2.商品ID = g.商品ID AND u2.单位序 = 2
LEFT JOIN 计量单位 n2 ON n2.单位ID = u2.单位ID;

-- Call 76
-- Goods-category tree children (GoodsManage drawer, CustTypeChoose callno 76): (pageSize, 0, uid,
-- parent s_ID (0 = top)) -> 商品名称, s_ID, s_fullid of the categories under it.
WITH p (页大小, 页码, UserID, 父类ID) AS (SELECT ?, ?, ?, ?)
SELECT c.商品名称, c.商品ID AS s_ID, c.s_fullid, c.商品编码 AS 编码
FROM p JOIN 商品 c ON c.类别 = 1 AND c.父类ID = coalesce(p.父类ID, 0)
ORDER BY c.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 156
-- Next goods code of a category (GoodsAddActivity): (2, categoryId) -> 最大编码 (the highest code
-- among its goods, '' when none), 父类编码 (the category's code).
WITH p (类型, 类别ID) AS (SELECT ?, ?)
SELECT coalesce((SELECT max(g.商品编码) FROM 商品 g WHERE g.父类ID = p.类别ID AND g.类别 = 0), '') AS 最大编码,
       coalesce((SELECT c.商品编码 FROM 商品 c WHERE c.商品ID = p.类别ID), '') AS 父类编码
FROM p;

-- Call 190
-- Which goods fields may still change (GoodsAddActivity edit): (goodsId, costMethod, goodsType,
-- uid) -> 成本算法变更, 属性变更: both only while the goods has no stock and no bill lines.
WITH p (商品ID, 成本算法, 商品属性, UserID) AS (SELECT ?, ?, ?, ?),
     used AS (SELECT EXISTS (SELECT 1 FROM 库存 k, p WHERE k.商品ID = p.商品ID AND k.实际数量 <> 0)
                  OR EXISTS (SELECT 1 FROM 单据明细 d, p WHERE d.商品ID = p.商品ID) AS 已用)
SELECT CASE WHEN 已用 THEN 0 ELSE 1 END AS 成本算法变更, CASE WHEN 已用 THEN 0 ELSE 1 END AS 属性变更
FROM used;

-- Call 136
-- Save a goods (GoodsAddActivity): 28 values (goodsId (0 = new), code, name, mnemonic, cost method,
-- alias, spec, model, base barcode, unit 1..3 id and rate, parentId, uid, barcode of unit 2 and 3,
-- serial management, the price string of unit 1..3, goods type, "Android", origin, 0, "") ->
-- Re (the goods id, < 0 refused) and Mess. A price string holds the prices comma-joined in the
-- order of 价格序. The goods' units and prices are replaced by the ones sent.
DELETE FROM 商品保存请求;
INSERT INTO 商品保存请求 (商品ID, 编码, 名称, 助记码, 成本算法, 别名, 规格, 型号, 条码, 单位1, 换算率1, 单位2,
    换算率2, 单位3, 换算率3, 父类ID, UserID, 条码2, 条码3, 序列号管理, 价格1, 价格2, 价格3, 商品属性, 来源,
    产地, 保留1, 保留2)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
UPDATE 商品保存请求 SET
    Re = CASE
        WHEN trim(coalesce(名称, '')) = '' OR trim(coalesce(编码, '')) = '' THEN -1
        WHEN 商品ID > 0 AND NOT EXISTS (SELECT 1 FROM 商品 g WHERE g.商品ID = 商品保存请求.商品ID AND g.类别 = 0) THEN -1
        WHEN EXISTS (SELECT 1 FROM 商品 g WHERE g.商品编码 = 商品保存请求.编码 AND g.商品ID <> 商品保存请求.商品ID) THEN -1
        WHEN NOT EXISTS (SELECT 1 FROM 商品 c WHERE c.商品ID = 商品保存请求.父类ID AND c.类别 = 1) THEN -1
        WHEN coalesce(单位1, 0) <= 0 THEN -1
        ELSE 0 END,
    Mess = CASE
        WHEN trim(coalesce(名称, '')) = '' OR trim(coalesce(编码, '')) = '' THEN '商品编码和名称不能为空'
        WHEN 商品ID > 0 AND NOT EXISTS (SELECT 1 FROM 商品 g WHERE g.商品ID = 商品保存请求.商品ID AND g.类别 = 0) THEN '商品不存在'
        WHEN EXISTS (SELECT 1 FROM 商品 g WHERE g.商品编码 = 商品保存请求.编码 AND g.商品ID <> 商品保存请求.商品ID) THEN '商品编码已存在：' || 编码
        WHEN NOT EXISTS (SELECT 1 FROM 商品 c WHERE c.商品ID = 商品保存请求.父类ID AND c.类别 = 1) THEN '请选择商品分类'
        WHEN coalesce(单位1, 0) <= 0 THEN '请选择基本单位'
        ELSE '' END,
    新ID = CASE WHEN 商品ID > 0 THEN 商品ID ELSE (SELECT coalesce(max(商品ID), 0) + 1 FROM 商品) END;
INSERT INTO 商品 (商品ID, 父类ID, s_fullid, 类别, 商品编码, 商品名称, 助记码, 别名, 规格, 型号, 产地, 成本算法, 序列号管理, 商品属性)
SELECT r.新ID, r.父类ID, (SELECT c.s_fullid FROM 商品 c WHERE c.商品ID = r.父类ID) || '.' || r.新ID, 0, r.编码, r.名称,
       r.助记码, r.别名, r.规格, r.型号, r.产地, r.成本算法, r.序列号管理, r.商品属性
FROM 商品保存请求 r WHERE r.Re = 0 AND r.商品ID = 0;
UPDATE 商品 SET (商品编码, 商品名称, 助记码, 别名, 规格, 型号, 产地, 成本算法, 序列号管理, 商品属性) =
    (SELECT r.编码, r.名称, r.助记码, r.别名, r.规格, r.型号, r.产地, r.成本算法, r.序列号管理, r.商品属性 FROM 商品保存请求 r)
WHERE 商品ID = (SELECT r.商品ID FROM 商品保存请求 r WHERE r.Re = 0 AND r.商品ID > 0);
DELETE FROM 商品单位价格 WHERE 商品ID = (SELECT 新ID FROM 商品保存请求 WHERE Re = 0);
DELETE FROM 商品单位 WHERE 商品ID = (SELECT 新ID FROM 商品保存请求 WHERE Re = 0);
INSERT INTO 商品单位价格 (商品ID, 单位ID, 价格名, 价格)
SELECT r.新ID, CASE n.n WHEN 1 THEN r.单位1 WHEN 2 THEN r.单位2 ELSE r.单位3 END, k.价格名, CAST(j.value AS REAL)
FROM 商品保存请求 r, (SELECT 1 AS n UNION ALL SELECT 2 UNION ALL SELECT 3) n,
     json_each('[' || CASE n.n WHEN 1 THEN r.价格1 WHEN 2 THEN r.价格2 ELSE r.价格3 END || ']') j
     JOIN 价格序 k ON k.序号 = j.key
WHERE r.Re = 0 AND CASE n.n WHEN 1 THEN r.单位1 WHEN 2 THEN r.单位2 ELSE r.单位3 END > 0;
INSERT INTO 商品单位 (商品ID, 单位ID, 换算率, 基本单位, 条码, 零售价, 会员价, 最低售价, 预设售价1, 预设售价2, 预设售价3, 最近进价, 最近售价)
SELECT r.新ID, u.单位ID, u.换算率, u.n = 1, u.条码,
       coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '零售价'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '会员价'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '最低售价'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '价格1'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '价格2'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '价格3'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '最近进价'), 0), coalesce((SELECT x.价格 FROM 商品单位价格 x WHERE x.商品ID = r.新ID AND x.单位ID = u.单位ID AND x.价格名 = '最近售价'), 0)
FROM 商品保存请求 r,
     (SELECT 1 AS n, q.单位1 AS 单位ID, q.换算率1 AS 换算率, q.条码 AS 条码 FROM 商品保存请求 q
      UNION ALL SELECT 2, q.单位2, q.换算率2, q.条码2 FROM 商品保存请求 q
      UNION ALL SELECT 3, q.单位3, q.换算率3, q.条码3 FROM 商品保存请求 q) u
WHERE r.Re = 0 AND u.单位ID > 0;
UPDATE 商品保存请求 SET Re = 新ID WHERE Re = 0;
SELECT Re, Mess FROM 商品保存请求;

-- Call 128
-- Measurement units (UnitSelectFragment): (uid) -> u_Name, s_ID.
WITH p (UserID) AS (SELECT ?)
SELECT n.单位名称 AS u_Name, n.单位ID AS s_ID, coalesce(i.编码, '') AS 编码
FROM p, 计量单位 n LEFT JOIN 计量单位信息 i ON i.单位ID = n.单位ID
ORDER BY n.单位ID;

-- Call 197
-- Save a measurement unit (UnitFormFragment): (s_ID (0 = new), 编码, 名称, 别名, 速记码, 备注, uid)
-- -> Re (1 saved, -1 refused), Mess, s_ID. Names are unique.
DELETE FROM 单位保存请求;
INSERT INTO 单位保存请求 (s_ID, 编码, 名称, 别名, 速记码, 备注, UserID) VALUES (?, ?, ?, ?, ?, ?, ?);
UPDATE 单位保存请求 SET s_ID = coalesce(s_ID, 0), 名称 = trim(coalesce(名称, ''));
UPDATE 单位保存请求 SET Mess = CASE
        WHEN 名称 = '' THEN '请输入单位名称'
        WHEN EXISTS (SELECT 1 FROM 计量单位 n WHERE n.单位名称 = 单位保存请求.名称 AND n.单位ID <> 单位保存请求.s_ID) THEN '单位名称已存在：' || 名称
        WHEN s_ID > 0 AND NOT EXISTS (SELECT 1 FROM 计量单位 n WHERE n.单位ID = 单位保存请求.s_ID) THEN '单位不存在'
        ELSE '' END,
    新ID = CASE WHEN s_ID > 0 THEN s_ID ELSE (SELECT coalesce(max(单位ID), 0) + 1 FROM 计量单位) END;
UPDATE 计量单位 SET 单位名称 = (SELECT 名称 FROM 单位保存请求)
WHERE 单位ID = (SELECT 新ID FROM 单位保存请求 WHERE Mess = '' AND s_ID > 0);
INSERT INTO 计量单位 (单位ID, 单位名称) SELECT 新ID, 名称 FROM 单位保存请求 WHERE Mess = '' AND s_ID = 0;
INSERT OR REPLACE INTO 计量单位信息 (单位ID, 编码, 别名, 速记码, 备注)
SELECT 新ID, coalesce(编码, ''), coalesce(别名, ''), coalesce(速记码, ''), coalesce(备注, '') FROM 单位保存请求 WHERE Mess = '';
SELECT CASE WHEN Mess = '' THEN 1 ELSE -1 END AS Re, Mess, 新ID AS s_ID FROM 单位保存请求;

-- Call 91
-- Real-time stock list (NowStockList): (search, warehouse name ('' = all), uid, pageSize, page,
-- filter mask (R.array.filters, one 0/1 each: no zero stock, no negative stock, no stopped goods,
-- only goods with photos), category s_fullid ('' = all), tray name, unit type (0 base, 1 and 2 the
-- auxiliary units), showAll 1/0 (0 leaves out goods without stock)) -> by position 商品ID, code,
-- name, model, spec, available, stock, the unit after each quantity; by name 商品状态, 商品条码,
-- 成本均价 and 现存量合计 (the total over every row the filters keep). Quantities are in the
-- chosen unit (the base unit where a goods has no such unit).
WITH p (搜索, 仓库, UserID, 页大小, 页码, 过滤, 类别, 货位, 单位类型, 全部) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?),
s AS (SELECT k.商品ID, sum(k.实际数量) AS 实际, sum(k.可用数量) AS 可用, sum(k.成本金额) AS 金额
      FROM 商品仓库库存 k JOIN 仓库 w ON w.仓库ID = k.仓库ID, p
      WHERE coalesce(p.仓库, '') = '' OR w.名称 = p.仓库
      GROUP BY k.商品ID),
r AS (SELECT g.商品ID, g.商品编码, g.商品名称, g.型号, g.规格, g.停用, g.图片序号集合,
             coalesce(s.实际, 0) AS 实际, coalesce(s.可用, 0) AS 可用, coalesce(s.金额, 0) AS 金额,
             coalesce(u.换算率, 1) * 1.0 AS 换算率, coalesce(n.单位名称, b.单位名称, '') AS 单位, coalesce(b.条码, '') AS 条码,
             s.商品ID IS NOT NULL AS 有库存
      FROM p JOIN 商品 g ON g.类别 = 0 AND g.商品属性 <> 1
      LEFT JOIN s ON s.商品ID = g.商品ID
      LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
      LEFT JOIN 商品单位序 u ON u.商品ID = g.商品ID AND u.单位序 = coalesce(p.单位类型, 0)
      LEFT JOIN 计量单位 n ON n.单位ID = u.单位ID
      WHERE (coalesce(p.类别, '') = '' OR g.s_fullid LIKE p.类别 || '.%')
        AND (coalesce(p.搜索, '') = '' OR g.商品名称 LIKE '%' || p.搜索 || '%' OR g.商品编码 LIKE '%' || p.搜索 || '%'
             OR g.助记码 LIKE '%' || p.搜索 || '%' OR g.规格 LIKE '%' || p.搜索 || '%' OR g.型号 LIKE '%' || p.搜索 || '%'
             OR EXISTS (SELECT 1 FROM 商品单位 x WHERE x.商品ID = g.商品ID AND x.条码 <> '' AND x.条码 = p.搜索)))
SELECT r.商品ID, r.商品编码 AS 商品编号, r.商品名称, r.型号, r.规格,
       round(r.可用 / r.换算率, 4) AS 可用数量, round(r.实际 / r.换算率, 4) AS 库存数量,
       r.单位 AS 可用单位, r.单位 AS 库存单位, r.停用 AS 商品状态, r.条码 AS 商品条码,
       CASE WHEN r.实际 <> 0 THEN round(r.金额 / r.实际 * r.换算率, 4) ELSE 0 END AS 成本均价,
       round(sum(r.实际 / r.换算率) OVER (), 4) AS 现存量合计
FROM r, p
WHERE (coalesce(p.全部, 0) = 1 OR (r.有库存 AND r.实际 <> 0))
  AND NOT (substr(coalesce(p.过滤, ''), 1, 1) = '1' AND r.实际 = 0)
  AND NOT (substr(coalesce(p.过滤, ''), 2, 1) = '1' AND r.实际 < 0)
  AND NOT (substr(coalesce(p.过滤, ''), 3, 1) = '1' AND r.停用 = 1)
  AND NOT (substr(coalesce(p.过滤, ''), 4, 1) = '1' AND r.图片序号集合 = '')
ORDER BY r.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 115
-- Stock of one goods per warehouse (StockListDetal, from a NowStockList row): (goodsId, unit
-- type, warehouseId (0 = all), trayId, pageSize, page, uid) -> 仓库名称, 现存量, 可用量, 虚拟库存
-- (stock less what is ordered but not yet delivered: here the available quantity), 货位名称 (the
-- warehouse's default tray), in the unit of the unit type.
WITH p (商品ID, 单位类型, 仓库ID, 货位ID, 页大小, 页码, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
SELECT w.仓库ID, w.名称 AS 仓库名称,
       round(k.实际数量 * 1.0 / coalesce(u.换算率, 1), 4) AS 现存量,
       round(k.可用数量 * 1.0 / coalesce(u.换算率, 1), 4) AS 可用量,
       round(k.可用数量 * 1.0 / coalesce(u.换算率, 1), 4) AS 虚拟库存,
       coalesce((SELECT t.货位名称 FROM 货位 t WHERE t.仓库ID = w.仓库ID
                 AND (coalesce(p.货位ID, 0) = 0 AND t.isTop = 1 OR t.货位ID = p.货位ID)), '') AS 货位名称,
       coalesce(n.单位名称, '') AS 单位
FROM p JOIN 商品仓库库存 k ON k.商品ID = p.商品ID
JOIN 仓库 w ON w.仓库ID = k.仓库ID
LEFT JOIN 商品单位序 u ON u.商品ID = k.商品ID AND u.单位序 = coalesce(p.单位类型, 0)
LEFT JOIN 计量单位 n ON n.单位ID = u.单位ID
WHERE coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID
ORDER BY w.仓库ID
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 60
-- Goods for a bill / goods tree (GoodsSelectListActivity, NowStockList drawer): 18 values (0
-- keyword, 1 price position, 2 storeId, 3, 4, 5 mode (0 list, 2 tree children), 6 category goods id
-- (0 = all / top), 7, 8 price mode, 9 uid, 10 pageSize, 11 page, 12 kinds, 13, 14 orderTypeId,
-- 15 price mode, 16 stop flag, 17 kind). Mode 2: the categories under p6 (商品ID, 名称, s_fullid).
-- Mode 0: goods rows in their base unit with the stock of warehouse p2 (0 = all warehouses) and
-- their serial-number mode (序列号管理ID: 0 none, 1/2 kept/strict); 仓库ID p2, and its 货位管理 as the line's
-- outTray/inTray, as Call 57's warehouse rows carry it (with p2 0 the line takes the bill's warehouse and flags).
WITH p (搜索, 价格位置, 仓库ID, a3, a4, 模式, 类别ID, a7, 价格方式, UserID, 页大小, 页码, 种类, a13, 单据类型ID, 价格方式2, 停用标志, 种类2)
     AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT c.商品ID, c.商品名称 AS 名称, c.s_fullid, c.商品编码, '' AS 规格, '' AS 型号, '' AS 条码,
       0 AS 单位ID, '' AS 单位名称, 1 AS 换算率, 0 AS 库存数量, 0 AS 可用数量, 0 AS 实际数量, 0 AS 成本价,
       0 AS 成本单价, 0 AS 成本均价, 0 AS 最近进价, 0 AS 最近售价, '' AS 批号, '' AS 出厂日期,
       0 AS 批次单据编号_ID, 0 AS 货位ID, 0 AS 仓库ID, 0 AS 保质期, '' AS 保质期单位, '' AS 图片序号集合, 0 AS 商品属性,
       '' AS 成本算法, 0 AS 批号及保质期管理, 0 AS 序列号管理ID, 0 AS outTray, 0 AS inTray
FROM p JOIN 商品 c ON c.类别 = 1 AND c.父类ID = coalesce(p.类别ID, 0)
WHERE coalesce(p.模式, 0) = 2
UNION ALL
SELECT g.商品ID, g.商品名称, g.s_fullid, g.商品编码, g.规格, g.型号, coalesce(u.条码, ''),
       coalesce(u.单位ID, 0), coalesce(n.单位名称, ''), coalesce(u.换算率, 1),
       coalesce(s.实际, 0), coalesce(s.可用, 0), coalesce(s.实际, 0),
       CASE WHEN coalesce(s.实际, 0) <> 0 THEN round(s.金额 / s.实际, 4) ELSE 0 END,
       CASE WHEN coalesce(s.实际, 0) <> 0 THEN round(s.金额 / s.实际, 4) ELSE 0 END,
       CASE WHEN coalesce(s.实际, 0) <> 0 THEN round(s.金额 / s.实际, 4) ELSE 0 END,
       coalesce(u.最近进价, 0), coalesce(u.最近售价, 0), '', '', 0, 0, coalesce(p.仓库ID, 0),
       g.保质期, g.保质期单位, g.图片序号集合, g.商品属性,
       CASE g.成本算法 WHEN 1 THEN '先进先出' WHEN 3 THEN '个别计价' ELSE '移动加权平均' END, g.批号及保质期管理, g.序列号管理,
       coalesce(w.货位管理, 0), coalesce(w.货位管理, 0)
FROM p JOIN 商品 g ON g.类别 = 0 AND (coalesce(p.停用标志, 0) = 1 OR g.停用 = 0)
LEFT JOIN 仓库 w ON w.仓库ID = p.仓库ID
LEFT JOIN 商品单位 u ON u.商品ID = g.商品ID AND u.基本单位 = 1
LEFT JOIN 计量单位 n ON n.单位ID = u.单位ID
LEFT JOIN (SELECT k.商品ID, sum(k.实际数量) AS 实际, sum(k.可用数量) AS 可用, sum(k.成本金额) AS 金额
           FROM 商品仓库库存 k, p WHERE coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID GROUP BY k.商品ID) s
       ON s.商品ID = g.商品ID
WHERE coalesce(p.模式, 0) <> 2
  AND (coalesce(p.类别ID, 0) = 0 OR g.s_fullid LIKE (SELECT c.s_fullid FROM 商品 c WHERE c.商品ID = p.类别ID) || '.%')
  AND (coalesce(p.搜索, '') = '' OR g.商品名称 LIKE '%' || p.搜索 || '%' OR g.商品编码 LIKE '%' || p.搜索 || '%'
       OR g.助记码 LIKE '%' || p.搜索 || '%' OR coalesce(u.条码, '') = p.搜索)
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 60/17
-- The goods picker's category tree (GoodsSelectListActivity.onMenuSelected): the 17 values of Call 60
-- less the last (6 category goods id, 0 = top) -> 商品ID, 名称, s_fullid of the categories under it.
WITH p (搜索, 价格位置, 仓库ID, a3, a4, 模式, 类别ID, a7, 价格方式, UserID, 页大小, 页码, 种类, a13, 单据类型ID, 价格方式2, 停用标志)
     AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT c.商品ID, c.商品名称 AS 名称, c.s_fullid, c.商品编码
FROM p JOIN 商品 c ON c.类别 = 1 AND c.父类ID = coalesce(p.类别ID, 0)
ORDER BY c.商品编码;

-- Call 113
-- Trays of a warehouse (EDchoiceActivility callno 113, NowStockSearch, bill lines): (pageSize,
-- page, warehouseId (0 = all), goodsId, keyword, include stopped 1/0, 1, uid) -> 货位ID, 货位名称,
-- 货位编码, isTop, 仓库ID, 仓库名称, 编号, 库存数量 (the goods' stock in the tray's warehouse, base units:
-- stock is kept per warehouse, not per tray).
WITH p (页大小, 页码, 仓库ID, 商品ID, 搜索, 含停用, a6, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?)
SELECT t.货位ID, t.货位名称, t.货位编码, t.isTop, t.仓库ID, w.名称 AS 仓库名称, t.货位ID AS 编号,
       coalesce((SELECT sum(k.实际数量) FROM 库存 k WHERE k.商品ID = p.商品ID AND k.仓库ID = t.仓库ID), 0) AS 库存数量
FROM p JOIN 货位 t ON (coalesce(p.仓库ID, 0) = 0 OR t.仓库ID = p.仓库ID)
JOIN 仓库 w ON w.仓库ID = t.仓库ID
WHERE (coalesce(p.含停用, 1) = 1 OR t.停用 = 0)
  AND (coalesce(p.搜索, '') = '' OR t.货位名称 LIKE '%' || p.搜索 || '%' OR t.货位编码 LIKE '%' || p.搜索 || '%')
ORDER BY t.仓库ID, t.货位编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 164
-- Available stock of a bill line (BillItemPresenter, BillActionBase, BillChooser): (goodsId,
-- unitId, warehouseId, trayId, batch, flag, batch no. ('' = every batch), production date, shelf-life
-- end, price, batch bill id, batch gift, uid) -> 可用数量 in the unit.
WITH p (商品ID, 单位ID, 仓库ID, 货位ID, 批次, 标志, 批号, 出厂日期, 截止日期, 单价, 批次单据ID, 批次赠送, UserID)
     AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT round(coalesce(sum(k.可用数量), 0) * 1.0 / coalesce((SELECT u.换算率 FROM 商品单位 u WHERE u.商品ID = p.商品ID AND u.单位ID = p.单位ID), 1), 4) AS 可用数量
FROM p LEFT JOIN 库存 k ON k.商品ID = p.商品ID AND (coalesce(p.仓库ID, 0) = 0 OR k.仓库ID = p.仓库ID)
    AND (coalesce(p.批号, '') IN ('', '-1') OR k.批号 = p.批号);

-- Call 1
-- Stock above its upper limit (StockUpperLimit): (pageSize, page, "", uid, warehouseId (0 = all))
-- -> by position 仓库, 商品名称, 型号, 规格, 单位, 库存数量, 库存上限, 条码, 商品编码 (base units).
WITH p (页大小, 页码, 搜索, UserID, 仓库ID) AS (SELECT ?, ?, ?, ?, ?)
SELECT w.名称 AS 仓库, g.商品名称, g.型号, g.规格, coalesce(b.单位名称, '') AS 单位,
       coalesce(k.实际数量, 0) AS 库存数量, l.上限 AS 库存上限, coalesce(b.条码, '') AS 条码, g.商品编码
FROM p JOIN 库存限量 l ON coalesce(p.仓库ID, 0) = 0 OR l.仓库ID = p.仓库ID
JOIN 商品 g ON g.商品ID = l.商品ID
JOIN 仓库 w ON w.仓库ID = l.仓库ID
LEFT JOIN 商品仓库库存 k ON k.商品ID = l.商品ID AND k.仓库ID = l.仓库ID
LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
WHERE l.上限 > 0 AND coalesce(k.实际数量, 0) > l.上限
ORDER BY l.仓库ID, g.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 2
-- Stock below its lower limit (StockLowerLimit): as Call 1, with 库存下限.
WITH p (页大小, 页码, 搜索, UserID, 仓库ID) AS (SELECT ?, ?, ?, ?, ?)
SELECT w.名称 AS 仓库, g.商品名称, g.型号, g.规格, coalesce(b.单位名称, '') AS 单位,
       coalesce(k.实际数量, 0) AS 库存数量, l.下限 AS 库存下限, coalesce(b.条码, '') AS 条码, g.商品编码
FROM p JOIN 库存限量 l ON coalesce(p.仓库ID, 0) = 0 OR l.仓库ID = p.仓库ID
JOIN 商品 g ON g.商品ID = l.商品ID
JOIN 仓库 w ON w.仓库ID = l.仓库ID
LEFT JOIN 商品仓库库存 k ON k.商品ID = l.商品ID AND k.仓库ID = l.仓库ID
LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
WHERE coalesce(k.实际数量, 0) < l.下限
ORDER BY l.仓库ID, g.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 9
-- Negative stock (NegativeStore): (pageSize, page, "", uid) -> by position 商品名称, 仓库,
-- 商品编码, 库存数量 (negative, base units), 单位.
WITH p (页大小, 页码, 搜索, UserID) AS (SELECT ?, ?, ?, ?)
SELECT g.商品名称, w.名称 AS 仓库, g.商品编码, k.实际数量 AS 库存数量, coalesce(b.单位名称, '') AS 单位
FROM p, 商品仓库库存 k
JOIN 商品 g ON g.商品ID = k.商品ID
JOIN 仓库 w ON w.仓库ID = k.仓库ID
LEFT JOIN 商品基本单位 b ON b.商品ID = g.商品ID
WHERE k.实际数量 < 0
ORDER BY w.仓库ID, g.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 3
-- Overdue payables (OutTimePay; the number is the one free among the warning Calls 1-9, the app
-- shows whatever columns come): (pageSize, page, "", uid) -> posted purchase bills (type 0) not
-- fully paid after the supplier's credit days (往来单位账期, 30 when unset).
WITH p (页大小, 页码, 搜索, UserID) AS (SELECT ?, ?, ?, ?)
SELECT c.名称 AS 往来单位, b.单据编号, b.单据日期, b.金额 AS 单据金额,
       coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 已付金额,
       b.金额 - coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 应付余额,
       CAST(julianday(date('now', 'localtime')) - julianday(b.单据日期) AS INTEGER) - coalesce(t.账期天数, 30) AS 超期天数
FROM p, 单据 b
JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 往来单位账期 t ON t.往来单位ID = b.往来单位ID
WHERE b.单据类型ID = 0 AND b.单据状态 = '已过账'
  AND b.金额 - coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) > 0
  AND julianday(date('now', 'localtime')) - julianday(b.单据日期) > coalesce(t.账期天数, 30)
ORDER BY b.单据日期
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 4
-- Overdue receivables (OutTimeRec; numbered as Call 3): (pageSize, page, "", uid) -> posted sales
-- bills (type 1) not fully received after the customer's credit days (30 when unset).
WITH p (页大小, 页码, 搜索, UserID) AS (SELECT ?, ?, ?, ?)
SELECT c.名称 AS 往来单位, b.单据编号, b.单据日期, b.金额 AS 单据金额,
       coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 已收金额,
       b.金额 - coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) AS 应收余额,
       CAST(julianday(date('now', 'localtime')) - julianday(b.单据日期) AS INTEGER) - coalesce(t.账期天数, 30) AS 超期天数
FROM p, 单据 b
JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 往来单位账期 t ON t.往来单位ID = b.往来单位ID
WHERE b.单据类型ID = 1 AND b.单据状态 = '已过账'
  AND b.金额 - coalesce((SELECT sum(f.金额) FROM 单据收付款 f WHERE f.单据ID = b.单据ID), 0) > 0
  AND julianday(date('now', 'localtime')) - julianday(b.单据日期) > coalesce(t.账期天数, 30)
ORDER BY b.单据日期
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 7
-- Shelf-life warning (ShelfLife; numbered as Call 3; a row opens GoodDetail, which reads the first
-- seven columns by position, the 7th after the 3rd): (pageSize, page, "", uid) -> batches in stock
-- whose shelf life ends within 5 days (the home screen's default warning days, Call 0) or has ended.
WITH p (页大小, 页码, 搜索, UserID) AS (SELECT ?, ?, ?, ?)
SELECT g.商品名称, g.商品编码, g.保质期, k.批号, w.名称 AS 仓库, k.保质期截止日期, g.保质期单位,
       CAST(julianday(k.保质期截止日期) - julianday(date('now', 'localtime')) AS INTEGER) AS 剩余天数,
       k.实际数量 AS 库存数量
FROM p, 库存 k
JOIN 商品 g ON g.商品ID = k.商品ID
JOIN 仓库 w ON w.仓库ID = k.仓库ID
WHERE k.保质期截止日期 <> '' AND k.实际数量 > 0
  AND k.保质期截止日期 <= date('now', 'localtime', '+5 days')
ORDER BY k.保质期截止日期, g.商品编码
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 8
-- Members with a birthday today (MembersBirthday; numbered as Call 3): (pageSize, page, "", uid)
-- -> 卡号, 持卡人, 持卡人手机, 生日, 会员卡名称, 往来单位 of the cards in use.
WITH p (页大小, 页码, 搜索, UserID) AS (SELECT ?, ?, ?, ?)
SELECT m.卡号, m.持卡人, m.持卡人手机, m.生日, m.会员卡名称, coalesce(c.名称, '') AS 往来单位
FROM p, 会员卡 m
LEFT JOIN 往来单位 c ON c.往来单位ID = m.往来单位ID
WHERE m.s_Syb = 1 AND length(m.生日) >= 10 AND substr(m.生日, 6, 5) = strftime('%m-%d', 'now', 'localtime')
ORDER BY m.卡号
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 304
-- Member card list (MemberShipResult): (page, 20, partner name, card no., holder, phone, uid) ->
-- by position 卡ID, 往来单位, 持卡人手机, 性别, 卡类型 [4], 持卡人 [5], 有效日期 [6], 发卡日期, 生日,
-- 通用折扣率, 卡号 [10], 会员卡名称 [11]; by name 状态, 是否使用密码, 密码 (TokenCodec form), the
-- amounts, s_Syb / s_SybName. Empty filters match every card; text filters match parts.
WITH p (页码, 页大小, 单位, 卡号, 持卡人, 电话, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
SELECT m.卡ID, coalesce(c.名称, '') AS 往来单位, m.持卡人手机, m.性别, m.卡类型, m.持卡人, m.有效日期, m.发卡日期,
       m.生日, m.通用折扣率, m.卡号, m.会员卡名称,
       CASE m.s_Syb WHEN 1 THEN '使用' WHEN 0 THEN '初始化' WHEN -1 THEN '作废' WHEN 2 THEN '停用'
                    WHEN 3 THEN '挂失' ELSE '失效' END AS 状态,
       m.是否使用密码, m.密码, m.储值余额, m.有效积分, m.累计消费金额, m.s_Syb,
       CASE m.s_Syb WHEN 1 THEN '使用' WHEN 0 THEN '初始化' WHEN -1 THEN '作废' WHEN 2 THEN '停用'
                    WHEN 3 THEN '挂失' ELSE '失效' END AS s_SybName
FROM p, 会员卡 m
LEFT JOIN 往来单位 c ON c.往来单位ID = m.往来单位ID
WHERE (coalesce(p.单位, '') = '' OR coalesce(c.名称, '') LIKE '%' || p.单位 || '%')
  AND (coalesce(p.卡号, '') = '' OR m.卡号 LIKE '%' || p.卡号 || '%')
  AND (coalesce(p.持卡人, '') = '' OR m.持卡人 LIKE '%' || p.持卡人 || '%')
  AND (coalesce(p.电话, '') = '' OR m.持卡人手机 LIKE '%' || p.电话 || '%')
ORDER BY m.卡号
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 300
-- Card lookup for a bill (MemberShipResult "ischoose", bill screens): (card no., holder, phone,
-- bill date, uid, orderTypeId) -> as Call 304 plus 会员卡ID, 可用积分, 余额; the card no. matches
-- whole, holder and phone in part.
WITH p (卡号, 持卡人, 电话, 单据日期, UserID, 单据类型ID) AS (SELECT ?, ?, ?, ?, ?, ?)
SELECT m.卡ID, m.卡ID AS 会员卡ID, coalesce(c.名称, '') AS 往来单位, m.持卡人手机, m.性别, m.卡类型, m.持卡人,
       m.有效日期, m.发卡日期, m.生日, m.通用折扣率, m.卡号, m.会员卡名称,
       CASE m.s_Syb WHEN 1 THEN '使用' WHEN 0 THEN '初始化' WHEN -1 THEN '作废' WHEN 2 THEN '停用'
                    WHEN 3 THEN '挂失' ELSE '失效' END AS 状态,
       m.是否使用密码, m.密码, m.储值余额, m.储值余额 AS 余额, m.有效积分, m.有效积分 AS 可用积分, m.累计消费金额, m.积分类型,
       m.s_Syb,
       CASE m.s_Syb WHEN 1 THEN '使用' WHEN 0 THEN '初始化' WHEN -1 THEN '作废' WHEN 2 THEN '停用'
                    WHEN 3 THEN '挂失' ELSE '失效' END AS s_SybName
FROM p, 会员卡 m
LEFT JOIN 往来单位 c ON c.往来单位ID = m.往来单位ID
WHERE (coalesce(p.卡号, '') = '' OR m.卡号 = p.卡号)
  AND (coalesce(p.持卡人, '') = '' OR m.持卡人 LIKE '%' || p.持卡人 || '%')
  AND (coalesce(p.电话, '') = '' OR m.持卡人手机 LIKE '%' || p.电话 || '%')
ORDER BY m.卡号;

-- Call 305
-- May this card be used in this department (MemberShipResult pick, BillSubmitter, bill lines):
-- (card no., departmentId, uid) -> 结果编码 (1 yes, -1 no), 结果信息.
WITH p (卡号, 部门ID, UserID) AS (SELECT ?, ?, ?),
     m AS (SELECT k.* FROM 会员卡 k, p WHERE k.卡号 = p.卡号)
SELECT CASE WHEN NOT EXISTS (SELECT 1 FROM m) THEN -1
            WHEN (SELECT s_Syb FROM m) <> 1 THEN -1
            WHEN (SELECT 有效日期 FROM m) < date('now', 'localtime') THEN -1
            WHEN (SELECT 部门ID FROM m) NOT IN (0, coalesce(p.部门ID, 0)) THEN -1
            ELSE 1 END AS 结果编码,
       CASE WHEN NOT EXISTS (SELECT 1 FROM m) THEN '会员卡不存在：' || coalesce(p.卡号, '')
            WHEN (SELECT s_Syb FROM m) <> 1 THEN '此会员卡不是使用状态'
            WHEN (SELECT 有效日期 FROM m) < date('now', 'localtime') THEN '此会员卡已过期'
            WHEN (SELECT 部门ID FROM m) NOT IN (0, coalesce(p.部门ID, 0)) THEN '此会员卡不能在本部门使用'
            ELSE '' END AS 结果信息
FROM p;

-- Call 167
-- Photo types (TakePicActivity): (1000, 1, uid) -> 照片类型ID, 照片类型.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT t.照片类型ID, t.照片类型 FROM p, 拍照类型 t ORDER BY t.照片类型ID
LIMIT (SELECT CASE WHEN 页大小 > 0 THEN 页大小 ELSE -1 END FROM p)
OFFSET (SELECT (max(页码, 1) - 1) * max(页大小, 0) FROM p);

-- Call 166
-- A visit record (TakePicActivity per photo type, SignInActivity with no photos and type 0):
-- (0, partnerId, staffId, time, address, "longitude,latitude", photo count, device, remark, uid,
-- photo type id) -> Re 1 and 单据ID (the record the photos are then uploaded to with
-- AddMobPhotos.api); Re -1 and 结果 without a partner or location.
INSERT INTO 拍照记录 (往来单位ID, 职员ID, 时间, 地址, 经纬度, 照片数, 设备, 备注, UserID, 照片类型ID)
SELECT a1, a2, a3, a4, a5, a6, a7, a8, a9, a10
FROM (SELECT ? AS a0, ? AS a1, ? AS a2, ? AS a3, ? AS a4, ? AS a5, ? AS a6, ? AS a7, ? AS a8, ? AS a9, ? AS a10)
WHERE coalesce(a1, 0) > 0 AND coalesce(a4, '') <> '' AND coalesce(a5, '') <> '';
SELECT CASE WHEN changes() > 0 THEN 1 ELSE -1 END AS Re,
       CASE WHEN changes() > 0 THEN last_insert_rowid() ELSE 0 END AS 单据ID,
       CASE WHEN changes() > 0 THEN '' ELSE '请选择往来单位并定位' END AS 结果;
