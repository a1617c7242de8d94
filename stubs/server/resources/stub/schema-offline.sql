-- Offline download (area "offline"): the edit time the phone's incremental download asks by
-- (DataSyncManager: Calls 5000, 5003-5009, 5018-5020, 5031 send the newest editTime they hold and
-- get only rows changed after it). Epoch milliseconds; a change of a row must raise it.
ALTER TABLE 操作员 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 商品 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 商品单位 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 往来单位 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 职员 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 部门 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 仓库 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 账户 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 库存 ADD COLUMN editTime INTEGER NOT NULL DEFAULT 1;

-- Price field captions (Call 179, the offline table PriceFieldMap): the price kinds a bill may
-- take, in order; the app offers all rows but the last.
CREATE TABLE 价格字段 (
    序号          INTEGER PRIMARY KEY,
    FieldName     TEXT NOT NULL,
    FieldCaption  TEXT NOT NULL
);

-- Install packages of the app (GetAppSoft.api serves the newest).
CREATE TABLE 应用安装包 (
    包ID    INTEGER PRIMARY KEY,
    版本    TEXT NOT NULL,
    文件    BLOB NOT NULL
);

-- Feedback sent from the app's Feedback screen (FeedBack.asmx), as posted.
CREATE TABLE 意见反馈 (
    反馈ID  INTEGER PRIMARY KEY AUTOINCREMENT,
    内容    TEXT NOT NULL,
    时间    TEXT NOT NULL
);
