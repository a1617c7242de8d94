-- Printing -----------------------------------------------------------------------------------

-- The account's cloud printers (Calls 198, 199): device id, vendor type id and name, checksum.
CREATE TABLE 云打印机登记 (
    s_ID      INTEGER PRIMARY KEY,
    u_Code    TEXT NOT NULL,
    typeID    INTEGER NOT NULL,
    u_Name    TEXT NOT NULL,
    校验码    TEXT NOT NULL DEFAULT ''
);

-- The add/delete request being run by Call 198; emptied at each request.
CREATE TABLE 云打印机请求 (
    模式      INTEGER,
    typeID    INTEGER,
    s_ID      INTEGER,
    u_Code    TEXT,
    u_Name    TEXT,
    校验码    TEXT
);

-- Print templates per bill type (Calls 306, 307); iType 0 generic, 1 custom.
CREATE TABLE 打印模板 (
    sID          INTEGER PRIMARY KEY,
    iType        INTEGER NOT NULL,
    单据类型ID   INTEGER NOT NULL,
    单据类型名称 TEXT NOT NULL,
    报表名称     TEXT NOT NULL,
    UserID       INTEGER NOT NULL,
    报表内容     TEXT NOT NULL
);

-- The server's print styles per bill type (Call 127); the first is the default.
CREATE TABLE 打印样式 (
    List_ID     INTEGER PRIMARY KEY,
    单据类型ID  INTEGER NOT NULL,
    ShowName    TEXT NOT NULL
);

-- Remote print jobs the server started (Call 9996); 打印单号 is the number the print URL carries.
CREATE TABLE 远程打印任务 (
    任务ID      INTEGER PRIMARY KEY,
    单据类型ID  INTEGER NOT NULL,
    单据ID      INTEGER NOT NULL,
    样式ID      INTEGER NOT NULL,
    UserID      INTEGER NOT NULL,
    打印单号    TEXT NOT NULL
);

-- What the stand-in print services were sent (stub.PrintApi): the remote-print URL's query, the
-- LAN print component's test.api, the platform's PrintCheck.
CREATE TABLE 打印服务请求 (
    请求ID    INTEGER PRIMARY KEY,
    服务      TEXT NOT NULL,
    内容      TEXT NOT NULL
);

-- The cloud-print service stand-in (stub.PrintApi, pref cloudprintserver): the printers it
-- knows (id, checksum, model), whether bound to this app, their status; and the jobs it got.
CREATE TABLE 云打印设备 (
    设备ID    TEXT PRIMARY KEY,
    校验码    TEXT NOT NULL,
    型号ID    INTEGER NOT NULL,
    型号      TEXT NOT NULL,
    已绑定    INTEGER NOT NULL DEFAULT 0,
    状态码    INTEGER NOT NULL DEFAULT 1,
    状态      TEXT NOT NULL DEFAULT '在线'
);

CREATE TABLE 云打印任务 (
    任务ID    INTEGER PRIMARY KEY,
    设备ID    TEXT NOT NULL,
    份数      INTEGER NOT NULL,
    订单号    TEXT NOT NULL,
    内容      TEXT NOT NULL
);
