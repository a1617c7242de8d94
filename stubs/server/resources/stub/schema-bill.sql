-- Bills saved and posted through Bill2.api (stub.ErpServer.bill2, the "bill" part): the columns
-- the WL request carries beyond those of schema.sql, and the staging tables one request is read
-- into before the SQL of "-- Call WL-save" (calls-bill.sql) stores it.

ALTER TABLE 单据类型 ADD COLUMN 编号前缀 TEXT NOT NULL DEFAULT 'DJ';

ALTER TABLE 单据 ADD COLUMN 单据时间 TEXT NOT NULL DEFAULT '';
ALTER TABLE 单据 ADD COLUMN 结算单位ID INTEGER;
ALTER TABLE 单据 ADD COLUMN 部门ID INTEGER;
ALTER TABLE 单据 ADD COLUMN 整单优惠 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据 ADD COLUMN 数量合计 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据 ADD COLUMN 收付款金额 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据 ADD COLUMN UUID TEXT NOT NULL DEFAULT '';
ALTER TABLE 单据 ADD COLUMN 会员卡号 TEXT NOT NULL DEFAULT '';   -- memcardno ("WL-card")

ALTER TABLE 单据明细 ADD COLUMN 行号 INTEGER NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 方向 INTEGER NOT NULL DEFAULT 0;       -- 1 out of stock, 2 into stock
ALTER TABLE 单据明细 ADD COLUMN 折后单价 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 折后金额 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 税率 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 含税单价 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 含税金额 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 成本价 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 成本金额 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 赠品 INTEGER NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 出厂日期 TEXT NOT NULL DEFAULT '';
ALTER TABLE 单据明细 ADD COLUMN 保质期截止日期 TEXT NOT NULL DEFAULT '';
ALTER TABLE 单据明细 ADD COLUMN 序列号 TEXT NOT NULL DEFAULT '';       -- comma-separated

-- The bill of the request being saved (emptied at each request).
CREATE TABLE 提交单据 (
    单据ID      INTEGER NOT NULL,      -- 0 = a new bill, else the draft (or posted, unaudited bill) saved again
    单据编号    TEXT NOT NULL,
    单据类型ID  INTEGER NOT NULL,
    单据日期    TEXT NOT NULL,
    单据时间    TEXT NOT NULL,
    过账        INTEGER NOT NULL,      -- 1 post, 0 keep as draft
    整单优惠    NUMERIC NOT NULL,
    往来单位ID  INTEGER,
    结算单位ID  INTEGER,
    仓库ID      INTEGER,               -- in-warehouse (storeid)
    仓库ID2     INTEGER,               -- out-warehouse (outstockid)
    职员ID      INTEGER,
    部门ID      INTEGER,
    附加说明    TEXT NOT NULL,
    摘要        TEXT NOT NULL,
    制单人ID    INTEGER,
    UUID        TEXT NOT NULL,
    数量合计    NUMERIC NOT NULL,
    金额        NUMERIC NOT NULL,      -- incTaxMoney
    收付款金额  NUMERIC NOT NULL,
    结果        TEXT NOT NULL DEFAULT ''
);

-- The posted bill that the request saves again (none for a new bill or a draft): WL-save moves its
-- posting back before its lines are replaced.
CREATE VIEW 重存过账单据 AS
SELECT b.* FROM 单据 b JOIN 提交单据 s ON s.单据ID = b.单据ID AND s.结果 = '' WHERE b.单据状态 = '已过账';

CREATE TABLE 提交明细 (
    行号            INTEGER NOT NULL,
    ListID          INTEGER NOT NULL,  -- < 0: a line deleted from the draft
    仓库ID          INTEGER,
    商品ID          INTEGER NOT NULL,
    单位ID          INTEGER NOT NULL,
    批号            TEXT NOT NULL,
    出厂日期        TEXT NOT NULL,
    数量            NUMERIC NOT NULL,
    单价            NUMERIC NOT NULL,
    折扣            NUMERIC NOT NULL,
    折后单价        NUMERIC NOT NULL,
    税率            NUMERIC NOT NULL,
    赠品            INTEGER NOT NULL,
    商品备注        TEXT NOT NULL,
    成本价          NUMERIC NOT NULL,
    保质期截止日期  TEXT NOT NULL,
    方向            INTEGER NOT NULL,
    序列号          TEXT NOT NULL,
    金额            NUMERIC NOT NULL,
    折后金额        NUMERIC NOT NULL,
    含税单价        NUMERIC NOT NULL,
    含税金额        NUMERIC NOT NULL,
    成本金额        NUMERIC NOT NULL
);

CREATE TABLE 提交收付款 (
    账户ID  INTEGER NOT NULL,
    金额    NUMERIC NOT NULL
);
