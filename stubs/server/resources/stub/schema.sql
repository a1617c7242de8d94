-- Tables of the ERP server stand-in (stubs/server). Every start makes a fresh in-memory database
-- from this file and seed.sql. Column names are the ones the app reads by name (see
-- /work/shared/ref/server.md §2 and §4); ids are integers, money and quantities NUMERIC, dates
-- text 'yyyy-MM-dd' (date-times 'yyyy-MM-dd HH:mm:ss'). Flags are 1/0.

-- Account sets (ZTlist.api). 帐套标识 is the book part of every request's UID.
CREATE TABLE 帐套 (
    帐套ID      INTEGER PRIMARY KEY,
    帐套标识    TEXT NOT NULL UNIQUE COLLATE NOCASE,
    帐套名称    TEXT NOT NULL,
    密码        TEXT NOT NULL DEFAULT '',        -- optional; the app hides sets with a password until it is typed
    isBS        INTEGER NOT NULL DEFAULT 22,     -- the app offers only rows with 22
    fVersion    INTEGER NOT NULL DEFAULT 0,
    客户端版本  TEXT NOT NULL,                   -- what the app sends as the 3rd value of Call 71
    数据库GUID  TEXT NOT NULL                    -- Call 103: offline database key "<帐套标识>{GUID}"
);

-- Refresh requests of the licence (Call 1000). They are only recorded: this stand-in grants no licence.
CREATE TABLE 授权刷新 (
    刷新ID    INTEGER PRIMARY KEY AUTOINCREMENT,
    申请时间  TEXT NOT NULL
);

-- Organisation ------------------------------------------------------------------------------

CREATE TABLE 机构 (
    机构ID    INTEGER PRIMARY KEY,
    机构编码  TEXT NOT NULL,
    名称      TEXT NOT NULL,
    停用      INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE 部门 (
    部门ID    INTEGER PRIMARY KEY,
    部门编码  TEXT NOT NULL,
    部门名称  TEXT NOT NULL,
    父级ID    INTEGER NOT NULL DEFAULT 0,
    停用      INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE 职员 (
    职员ID    INTEGER PRIMARY KEY,
    职员编码  TEXT NOT NULL,
    职员名称  TEXT NOT NULL,
    部门ID    INTEGER REFERENCES 部门 (部门ID),
    手机      TEXT NOT NULL DEFAULT '',
    停用      INTEGER NOT NULL DEFAULT 0
);

-- Operators (Call 71). Passwords are plain text: the app sends them so.
CREATE TABLE 操作员 (
    UserID        INTEGER PRIMARY KEY,
    登录名        TEXT NOT NULL UNIQUE COLLATE NOCASE,
    密码          TEXT NOT NULL,
    职员ID        INTEGER NOT NULL REFERENCES 职员 (职员ID),
    机构ID        INTEGER NOT NULL REFERENCES 机构 (机构ID),
    启用分支机构  INTEGER NOT NULL DEFAULT 0,
    停用          INTEGER NOT NULL DEFAULT 0
);

-- Permissions and settings (Calls 85, 81, 95, 97, 78, 140, 83, 104) ----------------------------

CREATE TABLE 模块权限 (            -- Call 85: QXCode / QXValue
    UserID   INTEGER NOT NULL REFERENCES 操作员 (UserID),
    QXCode   TEXT NOT NULL,
    QXValue  INTEGER NOT NULL,
    PRIMARY KEY (UserID, QXCode)
);

CREATE TABLE 项目权限 (            -- Call 81: 权限项 / 权限
    UserID  INTEGER NOT NULL REFERENCES 操作员 (UserID),
    权限项  TEXT NOT NULL,
    权限    INTEGER NOT NULL,
    PRIMARY KEY (UserID, 权限项)
);

CREATE TABLE 单据类型配置 (        -- Call 95: per bill type and operator; Direction '' / 'in' / 'out'
    单据类型ID  INTEGER NOT NULL,
    UserID      INTEGER NOT NULL REFERENCES 操作员 (UserID),
    权限项      TEXT NOT NULL,
    Direction   TEXT NOT NULL DEFAULT '',
    权限        INTEGER NOT NULL,
    值          NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (单据类型ID, UserID, 权限项, Direction)
);

CREATE TABLE 系统配置 (            -- Call 97: 类型ID 0 = for every bill type, else one bill type
    类型ID  INTEGER NOT NULL,
    内容    TEXT NOT NULL,
    值      NUMERIC NOT NULL,
    PRIMARY KEY (类型ID, 内容)
);

CREATE TABLE 小数位数 (            -- Call 78: read by position (quantity, price, amount, cost, tax, amount … total)
    序号      INTEGER PRIMARY KEY,
    项目      TEXT NOT NULL,
    小数位数  INTEGER NOT NULL
);

CREATE TABLE 权限树 (              -- Call 140: 权限编码 = 模块编码 + 5 digits
    权限编码  TEXT PRIMARY KEY,
    模块编码  TEXT NOT NULL,
    权限名称  TEXT NOT NULL
);

CREATE TABLE 权限树授权 (
    UserID    INTEGER NOT NULL REFERENCES 操作员 (UserID),
    权限编码  TEXT NOT NULL REFERENCES 权限树 (权限编码),
    权限值    INTEGER NOT NULL,
    PRIMARY KEY (UserID, 权限编码)
);

CREATE TABLE 操作权限 (            -- Call 83: 操作 1 查看, 2 新增, 3 修改, 4 删除
    UserID  INTEGER NOT NULL REFERENCES 操作员 (UserID),
    模块    TEXT NOT NULL,
    操作    INTEGER NOT NULL,
    权限    INTEGER NOT NULL,
    PRIMARY KEY (UserID, 模块, 操作)
);

CREATE TABLE 公司信息 (            -- Call 104: print content switches
    序号     INTEGER PRIMARY KEY,
    content  TEXT NOT NULL,
    ifallow  INTEGER NOT NULL
);

-- Master data ---------------------------------------------------------------------------------

CREATE TABLE 仓库 (
    仓库ID    INTEGER PRIMARY KEY,
    仓库编码  TEXT NOT NULL,
    名称      TEXT NOT NULL,
    货位管理  INTEGER NOT NULL DEFAULT 0,
    机构ID    INTEGER NOT NULL DEFAULT 1 REFERENCES 机构 (机构ID),
    停用      INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE 往来单位 (             -- 类型: 0 客户, 1 供应商, 2 客户兼供应商
    往来单位ID    INTEGER PRIMARY KEY,
    往来单位编码  TEXT NOT NULL,
    名称          TEXT NOT NULL,
    速记码        TEXT NOT NULL DEFAULT '',
    类型          INTEGER NOT NULL,
    结算单位ID    INTEGER REFERENCES 往来单位 (往来单位ID),
    联系人        TEXT NOT NULL DEFAULT '',
    手机          TEXT NOT NULL DEFAULT '',
    联系电话      TEXT NOT NULL DEFAULT '',
    地址          TEXT NOT NULL DEFAULT '',
    应收余额      NUMERIC NOT NULL DEFAULT 0,
    应付余额      NUMERIC NOT NULL DEFAULT 0,
    停用          INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE 账户 (                 -- cash/bank accounts; 56 and 57 are the app's special ones
    账户ID          INTEGER PRIMARY KEY,
    账户编码        TEXT NOT NULL,
    账户名称        TEXT NOT NULL,
    账户类型        TEXT NOT NULL,
    允许多账户支付  INTEGER NOT NULL DEFAULT 0,
    余额            NUMERIC NOT NULL DEFAULT 0,
    停用            INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE 计量单位 (
    单位ID    INTEGER PRIMARY KEY,
    单位名称  TEXT NOT NULL UNIQUE
);

-- Goods tree: categories (类别 = 1) and goods (类别 = 0) in one table; s_fullid is the id path.
CREATE TABLE 商品 (
    商品ID        INTEGER PRIMARY KEY,
    父类ID        INTEGER NOT NULL DEFAULT 0,
    s_fullid      TEXT NOT NULL,
    类别          INTEGER NOT NULL DEFAULT 0,
    商品编码      TEXT NOT NULL,
    商品名称      TEXT NOT NULL,
    助记码        TEXT NOT NULL DEFAULT '',
    别名          TEXT NOT NULL DEFAULT '',
    规格          TEXT NOT NULL DEFAULT '',
    型号          TEXT NOT NULL DEFAULT '',
    产地          TEXT NOT NULL DEFAULT '',
    成本算法      INTEGER NOT NULL DEFAULT 0,
    序列号管理    INTEGER NOT NULL DEFAULT 0,
    商品属性      INTEGER NOT NULL DEFAULT 0,    -- 0 goods, 1 service (no stock)
    保质期        INTEGER NOT NULL DEFAULT 0,
    保质期单位    TEXT NOT NULL DEFAULT '',
    停用          INTEGER NOT NULL DEFAULT 0,
    图片序号集合  TEXT NOT NULL DEFAULT ''
);

-- Units of a goods with their prices; 换算率 = base units per this unit; 基本单位 = 1 on the base unit.
CREATE TABLE 商品单位 (
    商品ID      INTEGER NOT NULL REFERENCES 商品 (商品ID),
    单位ID      INTEGER NOT NULL REFERENCES 计量单位 (单位ID),
    换算率      NUMERIC NOT NULL DEFAULT 1,
    基本单位    INTEGER NOT NULL DEFAULT 0,
    条码        TEXT NOT NULL DEFAULT '',
    零售价      NUMERIC NOT NULL DEFAULT 0,
    会员价      NUMERIC NOT NULL DEFAULT 0,
    最低售价    NUMERIC NOT NULL DEFAULT 0,
    预设售价1   NUMERIC NOT NULL DEFAULT 0,
    预设售价2   NUMERIC NOT NULL DEFAULT 0,
    预设售价3   NUMERIC NOT NULL DEFAULT 0,
    最近进价    NUMERIC NOT NULL DEFAULT 0,
    最近售价    NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (商品ID, 单位ID)
);

-- Stock per goods, warehouse and batch, in base units.
CREATE TABLE 库存 (
    商品ID          INTEGER NOT NULL REFERENCES 商品 (商品ID),
    仓库ID          INTEGER NOT NULL REFERENCES 仓库 (仓库ID),
    批号            TEXT NOT NULL DEFAULT '',
    出厂日期        TEXT NOT NULL DEFAULT '',
    保质期截止日期  TEXT NOT NULL DEFAULT '',
    实际数量        NUMERIC NOT NULL DEFAULT 0,
    可用数量        NUMERIC NOT NULL DEFAULT 0,
    成本价          NUMERIC NOT NULL DEFAULT 0,
    PRIMARY KEY (商品ID, 仓库ID, 批号)
);

-- Access tokens of the cloud-print service (DogCheck/GetYunPrintToken); the newest is handed out.
CREATE TABLE 云打印令牌 (
    令牌ID    INTEGER PRIMARY KEY,
    令牌      TEXT NOT NULL
);

-- Bills (Calls 89, 58, 88, 137) ----------------------------------------------------------------

CREATE TABLE 单据类型 (             -- the names the app maps to type ids (StringUtils.orderTypes)
    单据类型ID  INTEGER PRIMARY KEY,
    名称        TEXT NOT NULL
);

-- Bill masters. 单据状态 '草稿' / '已过账'; 审核状态 '未审核' / '审核完成'.
CREATE TABLE 单据 (
    单据ID      INTEGER PRIMARY KEY,
    单据类型ID  INTEGER NOT NULL REFERENCES 单据类型 (单据类型ID),
    单据编号    TEXT NOT NULL,
    单据日期    TEXT NOT NULL,
    往来单位ID  INTEGER REFERENCES 往来单位 (往来单位ID),
    仓库ID      INTEGER REFERENCES 仓库 (仓库ID),
    仓库ID2     INTEGER REFERENCES 仓库 (仓库ID),
    职员ID      INTEGER REFERENCES 职员 (职员ID),
    金额        NUMERIC NOT NULL DEFAULT 0,
    单据状态    TEXT NOT NULL DEFAULT '草稿',
    审核状态    TEXT NOT NULL DEFAULT '未审核',
    摘要        TEXT NOT NULL DEFAULT '',
    附加说明    TEXT NOT NULL DEFAULT '',
    平台编号    TEXT NOT NULL DEFAULT '',
    制单人ID    INTEGER REFERENCES 操作员 (UserID)
);

-- Bill lines, in the bill's units.
CREATE TABLE 单据明细 (
    ListID    INTEGER PRIMARY KEY,
    单据ID    INTEGER NOT NULL REFERENCES 单据 (单据ID),
    商品ID    INTEGER NOT NULL REFERENCES 商品 (商品ID),
    单位ID    INTEGER NOT NULL REFERENCES 计量单位 (单位ID),
    仓库ID    INTEGER REFERENCES 仓库 (仓库ID),
    数量      NUMERIC NOT NULL,
    单价      NUMERIC NOT NULL,
    金额      NUMERIC NOT NULL,
    折扣      NUMERIC NOT NULL DEFAULT 100, -- percent, as the client saves it
    批号      TEXT NOT NULL DEFAULT '',
    商品备注  TEXT NOT NULL DEFAULT ''
);

-- Payments of a bill (Call 137).
CREATE TABLE 单据收付款 (
    单据ID    INTEGER NOT NULL REFERENCES 单据 (单据ID),
    账户ID    INTEGER NOT NULL REFERENCES 账户 (账户ID),
    金额      NUMERIC NOT NULL,
    收付类型  TEXT NOT NULL DEFAULT '',
    PRIMARY KEY (单据ID, 账户ID)
);

-- Audit history of a bill (Call 88).
CREATE TABLE 单据审核记录 (
    记录ID    INTEGER PRIMARY KEY,
    单据ID    INTEGER NOT NULL REFERENCES 单据 (单据ID),
    操作      TEXT NOT NULL,
    操作员    TEXT NOT NULL,
    时间      TEXT NOT NULL,
    意见      TEXT NOT NULL DEFAULT ''
);

-- The delete request being run by Bill2.api ("-- Call Bill2"); emptied at each request.
CREATE TABLE 删除请求 (
    单据ID    INTEGER,
    UserID    INTEGER,
    单据状态  TEXT
);
