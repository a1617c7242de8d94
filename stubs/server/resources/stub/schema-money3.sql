-- Tables of area "money3": the money bills (100 付款单, 101 收款单, 102 现金费用单, 103 一般费用单,
-- 105 转款单) that Bill2.api stores from a "QL" request (OrderSubmitForm; stub.MoneyApi reads it into
-- the staging tables below, then "-- Call QL-save" of calls-money3.sql stores it).

-- The lines of a money bill: an account (100, 101, 105: 账户.账户ID) or an expense subject
-- (102, 103: 费用科目.科目ID) with its amount.
CREATE TABLE 单据科目 (
    单据ID  INTEGER NOT NULL REFERENCES 单据 (单据ID),
    行号    INTEGER NOT NULL,
    科目ID  INTEGER NOT NULL,
    金额    NUMERIC NOT NULL,
    备注    TEXT NOT NULL DEFAULT '',
    PRIMARY KEY (单据ID, 行号)
);

-- The bill of the request being saved (emptied at each request).
CREATE TABLE 提交资金单 (
    单据ID      INTEGER NOT NULL,      -- 0 = a new bill, else the draft being saved again
    单据类型ID  INTEGER NOT NULL,
    单据日期    TEXT NOT NULL,
    单据时间    TEXT NOT NULL,
    单据编号    TEXT NOT NULL,
    往来单位ID  INTEGER,
    结算单位ID  INTEGER,
    职员ID      INTEGER,
    摘要        TEXT NOT NULL,
    部门ID      INTEGER,
    附加说明    TEXT NOT NULL,
    制单人ID    INTEGER,
    整单优惠    NUMERIC NOT NULL,
    UUID        TEXT NOT NULL,
    过账        INTEGER NOT NULL,      -- 1 post, 0 keep as draft
    金额        NUMERIC NOT NULL DEFAULT 0,
    收付款金额  NUMERIC NOT NULL DEFAULT 0,
    结果        TEXT NOT NULL DEFAULT ''
);

CREATE TABLE 提交科目 (
    行号    INTEGER NOT NULL,
    ListID  INTEGER NOT NULL,          -- < 0: a line deleted from the draft
    科目ID  INTEGER NOT NULL,
    金额    NUMERIC NOT NULL,
    备注    TEXT NOT NULL
);

CREATE TABLE 提交付款 (                 -- the paying account(s) of 102, 103, 105
    ListID  INTEGER NOT NULL,
    账户ID  INTEGER NOT NULL,
    金额    NUMERIC NOT NULL
);
