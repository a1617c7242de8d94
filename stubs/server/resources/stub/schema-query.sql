-- The "query" area's additions (bill lists, inspection, audit): loaded after schema.sql.

-- Stocktake collections (1002): whether a stocktake bill took the collection in (Call 109).
ALTER TABLE 单据 ADD COLUMN 采集记录状态 TEXT NOT NULL DEFAULT '未引用';
-- Warehouse requisitions (119): the quantity already shipped per line (Call 187).
ALTER TABLE 单据明细 ADD COLUMN 执行数量 NUMERIC NOT NULL DEFAULT 0;
-- Sales inspection (验货, Bill2.api YanHuo): the quantity and serials inspected per bill line.
ALTER TABLE 单据明细 ADD COLUMN 验货数量 NUMERIC NOT NULL DEFAULT 0;
ALTER TABLE 单据明细 ADD COLUMN 验货序列号 TEXT NOT NULL DEFAULT '';

-- The answer of the last Bill2.api YanHuo request (read back by the endpoint class).
CREATE TABLE 验货请求 (
    单据ID    INTEGER,
    单据状态  TEXT
);

-- Split-quantity inspections (分量验货单, Calls 122/123/124/125): a record of part of a sales
-- draft's quantity inspected, with its lines pointing at the draft's lines.
CREATE TABLE 分量验货单 (
    AutoID      INTEGER PRIMARY KEY,
    BillSN      TEXT NOT NULL,
    BillDate    TEXT NOT NULL,
    Remark      TEXT NOT NULL DEFAULT '',
    Emp_ID      INTEGER REFERENCES 职员 (职员ID),
    Oper_ID     INTEGER REFERENCES 操作员 (UserID),
    Former_BID  INTEGER NOT NULL       -- 单据ID of the sales draft (no foreign key: deleting the draft keeps the record)
);

CREATE TABLE 分量验货明细 (
    List_ID         INTEGER PRIMARY KEY,
    AutoID          INTEGER NOT NULL REFERENCES 分量验货单 (AutoID),
    Former_List_ID  INTEGER NOT NULL,  -- ListID of the draft's line
    CheckNumber     NUMERIC NOT NULL DEFAULT 0,
    YHSerialNOList  TEXT NOT NULL DEFAULT ''
);

-- Split inspections taken into an inspection (Call 125).
CREATE TABLE 分量验货导入 (
    职员ID  INTEGER,
    单据ID  INTEGER,
    AutoID  TEXT
);

-- The approval being run by Call 73; emptied at each request.
CREATE TABLE 审核请求 (
    单据ID    INTEGER,
    UserID    INTEGER,
    意见      TEXT,
    审核状态  TEXT
);

-- Order warnings (Calls 5, 6): the day an order's goods are due (到货 / 交货日期).
CREATE TABLE 订单交期 (
    单据ID    INTEGER PRIMARY KEY REFERENCES 单据 (单据ID),
    交货日期  TEXT NOT NULL
);
