-- Offline download (area "offline"): the Calls DataSyncManager sends per table of
-- AppUtils.getSyncTables (server.md §2.8). The phone makes each table from the answer's columns
-- ([name, type]; a type holding "int" gives INTEGER, else TEXT). Incremental tables (Calls 5000,
-- 5003-5009, 5018-5020, 5023-5026, 5029-5036, 5040, 5041) take (pageSize 100000, page, newest
-- editTime held, uid) and answer only rows with a later editTime; their key is the column s_id
-- (ProdAddition: prod_id + dwid, StorageInfo: s_id + StorageSer_ID, TJStorHouse: Prom_ID +
-- Stor_ID, TJSalesAdvUnits: Prom_ID + Unit_ID). The others take (pageSize, page, uid) and are
-- fetched whole. Tables this stand-in keeps nothing for answer their columns and no rows.

-- Call 5000
-- UserList: operators (offline login, R.string.bs71).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT u.UserID AS s_id, u.UserID, u.登录名 AS 用户名, u.密码, e.职员ID, e.职员名称, e.部门ID,
       d.部门名称, g.机构ID, g.名称 AS 机构名称, u.启用分支机构, u.停用, u.editTime
FROM 操作员 u JOIN p
LEFT JOIN 职员 e ON e.职员ID = u.职员ID
LEFT JOIN 部门 d ON d.部门ID = e.部门ID
LEFT JOIN 机构 g ON g.机构ID = u.机构ID
WHERE u.editTime > p.时间
ORDER BY u.UserID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5001
-- UserPower: item rights of every operator (Call 81 offline, 单据类型ID -1) and their rights per
-- bill type (Call 95 offline).
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT x.* FROM (SELECT a.UserID, -1 AS 单据类型ID, a.权限项, '' AS Direction, a.权限, 0 AS 值 FROM 项目权限 a
               UNION ALL SELECT c.UserID, c.单据类型ID, c.权限项, c.Direction, c.权限, c.值 FROM 单据类型配置 c) x, p
ORDER BY x.UserID, x.单据类型ID, x.权限项, x.Direction
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5002
-- UserModule: module switches of every operator (Call 85 offline).
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT a.UserID, a.QXCode, a.QXValue FROM 模块权限 a, p ORDER BY a.UserID, a.QXCode
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5003
-- products: goods and goods categories (类别 1).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT g.商品ID AS s_id, g.父类ID, g.s_fullid, g.类别, g.商品编码, g.商品名称, g.助记码, g.别名, g.规格,
       g.型号, g.产地, g.成本算法, g.序列号管理, g.商品属性, g.保质期, g.保质期单位, g.停用,
       g.图片序号集合, g.editTime
FROM 商品 g, p WHERE g.editTime > p.时间
ORDER BY g.商品ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5004
-- ProdAddition: units, barcodes and prices of the goods (key prod_id + dwid).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT a.商品ID AS prod_id, a.单位ID AS dwid, m.单位名称, a.换算率, a.基本单位, a.条码, a.零售价,
       a.会员价, a.最低售价, a.预设售价1, a.预设售价2, a.预设售价3, a.最近进价, a.最近售价, a.editTime
FROM 商品单位 a JOIN p JOIN 计量单位 m ON m.单位ID = a.单位ID
WHERE a.editTime > p.时间
ORDER BY a.商品ID, a.单位ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5005
-- Units: partners (往来单位).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT c.往来单位ID AS s_id, c.往来单位编码, c.名称, c.速记码, c.类型, c.结算单位ID, c.联系人, c.手机,
       c.联系电话, c.地址, c.应收余额, c.应付余额, c.停用, c.editTime
FROM 往来单位 c, p WHERE c.editTime > p.时间
ORDER BY c.往来单位ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5006
-- UnitAddress: delivery addresses of partners (none kept apart here).
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT c.往来单位ID, c.联系人, c.手机, c.联系电话, c.地址 FROM 往来单位 c, p
WHERE c.地址 <> '' ORDER BY c.往来单位ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5007
-- Employees: staff.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT e.职员ID AS s_id, e.职员编码, e.职员名称, e.部门ID, e.手机, e.停用, e.editTime
FROM 职员 e, p WHERE e.editTime > p.时间 ORDER BY e.职员ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5008
-- Departments.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT d.部门ID AS s_id, d.部门编码, d.部门名称, d.父级ID, d.停用, d.editTime
FROM 部门 d, p WHERE d.editTime > p.时间 ORDER BY d.部门ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5009
-- StorHouses: warehouses.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT w.仓库ID AS s_id, w.仓库编码, w.名称, w.货位管理, w.机构ID, w.停用, w.editTime
FROM 仓库 w, p WHERE w.editTime > p.时间 ORDER BY w.仓库ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5010
-- SystemInformation: system configuration (Call 97 offline).
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT c.类型ID, c.内容, c.值 FROM 系统配置 c, p ORDER BY c.类型ID, c.内容
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5011
-- SystemDecimal: decimal places (Call 78 offline).
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT s.序号, s.项目, s.小数位数 FROM 小数位数 s, p ORDER BY s.序号
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 179
-- PriceFieldMap (uid): the price field captions; also the bill form's price list.
WITH p (UserID) AS (SELECT ?)
SELECT f.FieldName, f.FieldCaption FROM 价格字段 f, p ORDER BY f.序号;

-- Call 5013
-- StorHouseAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5014
-- UnitAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5015
-- DepartmentAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5016
-- ProductAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5017
-- CashBankAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5037
-- CostAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5038
-- EmployerAuthorize: per-operator data authorisation; none is limited here, so no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT u.UserID, 0 AS 数据ID, 1 AS 权限 FROM 操作员 u, p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5018
-- RecAccounts: cash/bank accounts for receipts.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT a.账户ID AS s_id, a.账户编码, a.账户名称, a.账户类型, a.允许多账户支付, a.余额, a.停用, a.editTime
FROM 账户 a, p WHERE a.editTime > p.时间 ORDER BY a.账户ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5019
-- PayAccounts: cash/bank accounts for payments.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT a.账户ID AS s_id, a.账户编码, a.账户名称, a.账户类型, a.允许多账户支付, a.余额, a.停用, a.editTime
FROM 账户 a, p WHERE a.editTime > p.时间 ORDER BY a.账户ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5020
-- VipCards: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 卡号, NULL AS 会员卡名称, NULL AS 持卡人, NULL AS CardType_ID, NULL AS 储值余额, NULL AS 可用积分, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5023
-- TJSalesAdv: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 促销名称, NULL AS 开始日期, NULL AS 结束日期, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5024
-- TJSalesAdvList: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS Prom_ID, NULL AS prod_id, NULL AS dwid, NULL AS 特价, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5025
-- TJSalesAdvUnits: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS Prom_ID, NULL AS Unit_ID, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5026
-- TJStorHouse: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS Prom_ID, NULL AS Stor_ID, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5029
-- UnitPricelogInfo: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 往来单位ID, NULL AS prod_id, NULL AS dwid, NULL AS 单价, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5030
-- StorPricelogInfo: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 仓库ID, NULL AS prod_id, NULL AS dwid, NULL AS 单价, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5032
-- QuotePriceLogInfo: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 往来单位ID, NULL AS prod_id, NULL AS dwid, NULL AS 单价, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5033
-- StorTrayRelation: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 仓库ID, NULL AS 货位ID, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5034
-- ProductStorTrayRelation: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS prod_id, NULL AS 货位ID, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5035
-- StorageListP: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS prod_id, NULL AS 仓库ID, NULL AS 序列号, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5036
-- Tray: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 货位编码, NULL AS 货位名称, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5041
-- Area: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT NULL AS s_id, NULL AS 地区名称, 0 AS editTime FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5021
-- VIPCardProdJF: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT NULL AS CardType_ID, NULL AS prod_id, NULL AS 积分比例 FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5022
-- VIPCardProddis: not kept by this stand-in: its columns, no rows.
WITH p (页大小, 页码, UserID) AS (SELECT ?, ?, ?)
SELECT NULL AS CardType_ID, NULL AS prod_id, NULL AS 折扣 FROM p WHERE 0
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5027
-- SetPriceSystem (0, uid): price system settings; not kept here: no rows.
WITH p (类型, UserID) AS (SELECT ?, ?)
SELECT NULL AS 价格类型, NULL AS 取价顺序 FROM p WHERE 0;

-- Call 5028
-- ProductStorePrice (editTime, uid): per-warehouse prices; not kept here: no rows.
WITH p (时间, UserID) AS (SELECT ?, ?)
SELECT NULL AS prod_id, NULL AS dwid, NULL AS 仓库ID, NULL AS 单价, 0 AS editTime FROM p WHERE 0;

-- Call 5031
-- StorageInfo: stock per goods, warehouse and batch (key s_id = goods + StorageSer_ID).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT k.商品ID AS s_id, k.rowid AS StorageSer_ID, k.仓库ID, k.批号, k.出厂日期, k.保质期截止日期,
       k.实际数量, k.可用数量, k.成本价, k.editTime
FROM 库存 k, p WHERE k.editTime > p.时间 ORDER BY k.商品ID, k.仓库ID, k.批号
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 5039
-- RetailConfig (0, uid): retail price settings; not kept here: no rows.
WITH p (类型, UserID) AS (SELECT ?, ?)
SELECT NULL AS 内容, NULL AS 值 FROM p WHERE 0;

-- Call 5040
-- BusType: the bill types (they never change: editTime 1).
WITH p (页大小, 页码, 时间, UserID) AS (SELECT ?, ?, ?, ?)
SELECT t.单据类型ID AS s_id, t.名称, 1 AS editTime FROM 单据类型 t, p WHERE 1 > p.时间
ORDER BY t.单据类型ID
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 185
-- ElectronicScales (uid): scale settings; none here: no rows.
WITH p (UserID) AS (SELECT ?)
SELECT NULL AS 条码前缀, NULL AS 商品码长度, NULL AS 金额位数 FROM p WHERE 0;
