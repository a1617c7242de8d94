-- Tables of the "goods" area (goods, stock, members, warnings, photos, sign-in) of the ERP server
-- stand-in; loaded after schema.sql (see parts.txt).

-- Every price of a goods unit by the app's price key (R.array.goodsPrices from 价格1: 价格1…价格10,
-- 零售价, 最低售价, 会员价, 参考进价, 批发价, 最近进价, 最近售价), as Call 136 saves them.
CREATE TABLE 商品单位价格 (
    商品ID  INTEGER NOT NULL REFERENCES 商品 (商品ID),
    单位ID  INTEGER NOT NULL REFERENCES 计量单位 (单位ID),
    价格名  TEXT NOT NULL,
    价格    NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (商品ID, 单位ID, 价格名)
);

-- Unit dictionary details (Call 197); 计量单位 keeps id and name.
CREATE TABLE 计量单位信息 (
    单位ID  INTEGER PRIMARY KEY REFERENCES 计量单位 (单位ID),
    编码    TEXT NOT NULL DEFAULT '',
    别名    TEXT NOT NULL DEFAULT '',
    速记码  TEXT NOT NULL DEFAULT '',
    备注    TEXT NOT NULL DEFAULT ''
);

-- Goods photos (addBSimage2.api / Imge.api): 缩略图 0 = the original, 1 = the 480x640 copy.
CREATE TABLE 商品图片 (
    商品ID  INTEGER NOT NULL,
    序号    INTEGER NOT NULL,
    缩略图  INTEGER NOT NULL,
    图片    BLOB NOT NULL,
    PRIMARY KEY (商品ID, 序号, 缩略图)
);

-- Stock limits per goods and warehouse (Calls 1 and 2), in base units.
CREATE TABLE 库存限量 (
    商品ID  INTEGER NOT NULL REFERENCES 商品 (商品ID),
    仓库ID  INTEGER NOT NULL REFERENCES 仓库 (仓库ID),
    上限    NUMERIC NOT NULL DEFAULT 0,
    下限    NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (商品ID, 仓库ID)
);

-- Trays (货位) of a warehouse (Call 113); isTop 1 = the warehouse's default tray.
CREATE TABLE 货位 (
    货位ID    INTEGER PRIMARY KEY,
    仓库ID    INTEGER NOT NULL REFERENCES 仓库 (仓库ID),
    货位编码  TEXT NOT NULL,
    货位名称  TEXT NOT NULL,
    isTop     INTEGER NOT NULL DEFAULT 0,
    停用      INTEGER NOT NULL DEFAULT 0
);

-- Credit days of a partner: a posted bill still unpaid after them is overdue (Calls 3 and 4).
CREATE TABLE 往来单位账期 (
    往来单位ID  INTEGER PRIMARY KEY REFERENCES 往来单位 (往来单位ID),
    账期天数    INTEGER NOT NULL
);

-- Member cards (Calls 300, 304, 305, 8). s_Syb: 1 in use, 0 new, -1 void, 2 stopped, 3 lost, 5 invalid.
-- 密码 is stored TokenCodec-encoded, as the app reads it. 部门ID 0 = valid in every department.
CREATE TABLE 会员卡 (
    卡ID          INTEGER PRIMARY KEY,
    卡号          TEXT NOT NULL UNIQUE,
    会员卡名称    TEXT NOT NULL,
    卡类型        TEXT NOT NULL,
    持卡人        TEXT NOT NULL,
    性别          TEXT NOT NULL DEFAULT '',
    持卡人手机    TEXT NOT NULL DEFAULT '',
    生日          TEXT NOT NULL DEFAULT '',
    发卡日期      TEXT NOT NULL,
    有效日期      TEXT NOT NULL,
    往来单位ID    INTEGER REFERENCES 往来单位 (往来单位ID),
    通用折扣率    NUMERIC NOT NULL DEFAULT 1,
    s_Syb         INTEGER NOT NULL DEFAULT 1,
    是否使用密码  INTEGER NOT NULL DEFAULT 0,
    密码          TEXT NOT NULL DEFAULT '',
    储值余额      NUMERIC NOT NULL DEFAULT 0,
    有效积分      NUMERIC NOT NULL DEFAULT 0,
    累计消费金额  NUMERIC NOT NULL DEFAULT 0,
    部门ID        INTEGER NOT NULL DEFAULT 0
);

-- Bill photos (addBSImageBill.api / BSImageBill.api), 4 slots per bill.
CREATE TABLE 单据图片 (
    单据ID      INTEGER NOT NULL,
    单据类型ID  INTEGER NOT NULL,
    序号        INTEGER NOT NULL,
    图片        BLOB NOT NULL,
    PRIMARY KEY (单据ID, 单据类型ID, 序号)
);

-- Photo documentation (拍照管理, Calls 167 / 166, AddMobPhotos.api) and visit sign-in (签到).
CREATE TABLE 拍照类型 (
    照片类型ID  INTEGER PRIMARY KEY,
    照片类型    TEXT NOT NULL
);

CREATE TABLE 拍照记录 (
    单据ID      INTEGER PRIMARY KEY AUTOINCREMENT,
    往来单位ID  INTEGER NOT NULL,
    职员ID      INTEGER NOT NULL,
    时间        TEXT NOT NULL,
    地址        TEXT NOT NULL,
    经纬度      TEXT NOT NULL,
    照片数      INTEGER NOT NULL,
    设备        TEXT NOT NULL,
    备注        TEXT NOT NULL,
    UserID      INTEGER NOT NULL,
    照片类型ID  INTEGER NOT NULL    -- 0: a sign-in without photos
);

CREATE TABLE 拍照图片 (
    单据ID      INTEGER NOT NULL REFERENCES 拍照记录 (单据ID),
    照片类型ID  INTEGER NOT NULL,
    序号        INTEGER NOT NULL,
    图片        BLOB NOT NULL,
    PRIMARY KEY (单据ID, 照片类型ID, 序号)
);

-- The position of each price in Call 136's comma-joined price strings (R.array.goodsPrices from
-- 价格1 with its 11th key, 零售价, moved to the 6th place).
CREATE TABLE 价格序 (
    序号    INTEGER PRIMARY KEY,   -- 0-based
    价格名  TEXT NOT NULL UNIQUE
);

-- The values of the Call 136 being run (emptied at each save), then its answer Re / Mess.
CREATE TABLE 商品保存请求 (
    商品ID INTEGER, 编码 TEXT, 名称 TEXT, 助记码 TEXT, 成本算法 INTEGER, 别名 TEXT, 规格 TEXT, 型号 TEXT,
    条码 TEXT, 单位1 INTEGER, 换算率1 NUMERIC, 单位2 INTEGER, 换算率2 NUMERIC, 单位3 INTEGER, 换算率3 NUMERIC,
    父类ID INTEGER, UserID INTEGER, 条码2 TEXT, 条码3 TEXT, 序列号管理 INTEGER,
    价格1 TEXT, 价格2 TEXT, 价格3 TEXT, 商品属性 INTEGER, 来源 TEXT, 产地 TEXT, 保留1 TEXT, 保留2 TEXT,
    新ID INTEGER, Re INTEGER, Mess TEXT
);

-- A goods' units in order: 0 the base unit, 1 and 2 the auxiliary units by rate.
CREATE VIEW 商品单位序 AS
SELECT u.*, (SELECT count(*) FROM 商品单位 o WHERE o.商品ID = u.商品ID
             AND (o.基本单位 > u.基本单位 OR (o.基本单位 = u.基本单位 AND (o.换算率 < u.换算率
                  OR (o.换算率 = u.换算率 AND o.单位ID < u.单位ID))))) AS 单位序
FROM 商品单位 u;

-- Stock of a goods per warehouse (all batches), in base units.
CREATE VIEW 商品仓库库存 AS
SELECT 商品ID, 仓库ID, sum(实际数量) AS 实际数量, sum(可用数量) AS 可用数量,
       sum(实际数量 * 成本价) AS 成本金额
FROM 库存 GROUP BY 商品ID, 仓库ID;

-- The base unit of each goods.
CREATE VIEW 商品基本单位 AS
SELECT u.商品ID, u.单位ID, n.单位名称, u.条码, u.最近售价
FROM 商品单位 u JOIN 计量单位 n ON n.单位ID = u.单位ID
WHERE u.基本单位 = 1;

-- The values of the Call 197 being run (emptied at each save).
CREATE TABLE 单位保存请求 (
    s_ID INTEGER, 编码 TEXT, 名称 TEXT, 别名 TEXT, 速记码 TEXT, 备注 TEXT, UserID INTEGER, 新ID INTEGER, Mess TEXT
);
