-- Printing: the print-related Calls. Parameters and columns: server.md §2.9.

-- Call 11
-- Partner balance (OrdersDetail.fetchAccumulatedAmount, the bill presenters): (partnerId, uid)
-- -> 应收余额, 应付余额 of the partner.
WITH p (往来单位ID, UserID) AS (SELECT ?, ?)
SELECT w.应收余额, w.应付余额
FROM 往来单位 w, p
WHERE w.往来单位ID = p.往来单位ID;

-- Call 127
-- Print styles of a bill type (RemotePrinter, PrinterSettingsFragment, ShareConfirmFragment):
-- (orderTypeId, uid) -> List_ID, ShowName; row 0 is the default.
WITH p (单据类型ID, UserID) AS (SELECT ?, ?)
SELECT s.List_ID, s.ShowName
FROM 打印样式 s, p
WHERE s.单据类型ID = p.单据类型ID
ORDER BY s.List_ID;

-- Call 9996
-- Start a remote print (RemotePrinter.print): (orderTypeId, billId, styleId, uid) -> the print
-- number (column 0) the print URL then carries as billno.
WITH p (单据类型ID, 单据ID, 样式ID, UserID) AS (SELECT ?, ?, ?, ?)
INSERT INTO 远程打印任务 (单据类型ID, 单据ID, 样式ID, UserID, 打印单号)
SELECT p.单据类型ID, p.单据ID, p.样式ID, p.UserID,
       'PRT-' || p.单据ID || '-' || (SELECT count(*) + 1 FROM 远程打印任务)
FROM p;
SELECT 打印单号 FROM 远程打印任务 ORDER BY 任务ID DESC LIMIT 1;

-- Call 199
-- The account's cloud printers (PrinterListFragment): (0, '', '') -> u_Code, typeID, u_Name, s_ID.
WITH p (a, b, c) AS (SELECT ?, ?, ?)
SELECT r.u_Code, r.typeID, r.u_Name, r.s_ID
FROM 云打印机登记 r, p
ORDER BY r.s_ID;

-- Call 198
-- Add (mode 0) or delete (mode 2) a cloud printer (PrinterListFragment):
-- (mode, typeID, s_ID, u_Code, u_Name, checksum) -> Mess. The request is kept in 云打印机请求.
DELETE FROM 云打印机请求;
INSERT INTO 云打印机请求 (模式, typeID, s_ID, u_Code, u_Name, 校验码) VALUES (?, ?, ?, ?, ?, ?);
INSERT INTO 云打印机登记 (typeID, u_Code, u_Name, 校验码)
SELECT q.typeID, q.u_Code, q.u_Name, q.校验码 FROM 云打印机请求 q
WHERE q.模式 = 0 AND NOT EXISTS (SELECT 1 FROM 云打印机登记 r WHERE r.u_Code = q.u_Code);
DELETE FROM 云打印机登记
WHERE EXISTS (SELECT 1 FROM 云打印机请求 q WHERE q.模式 = 2 AND (q.s_ID = 云打印机登记.s_ID OR q.u_Code = 云打印机登记.u_Code));
SELECT CASE q.模式 WHEN 2 THEN '删除成功' ELSE '添加成功' END AS Mess FROM 云打印机请求 q;

-- Call 307
-- Print templates of a bill type (BlueToothPrinterSet.fetchPrintConfigs):
-- (orderTypeId, orderTypeName, uid) -> sID, iType, 报表名称, 报表内容.
WITH p (单据类型ID, 单据类型名称, UserID) AS (SELECT ?, ?, ?)
SELECT t.sID, t.iType, t.报表名称, t.报表内容
FROM 打印模板 t, p
WHERE t.单据类型ID = p.单据类型ID AND (t.iType = 0 OR t.UserID = p.UserID)
ORDER BY t.sID;

-- Call 306
-- Upload a print template (BlueToothPrinterSet): (sID or 0, iType, orderTypeId, orderTypeName,
-- name, uid, template JSON); an existing sID is replaced, 0 adds one.
WITH p (sID, iType, 单据类型ID, 单据类型名称, 报表名称, UserID, 报表内容) AS (SELECT ?, ?, ?, ?, ?, ?, ?)
INSERT OR REPLACE INTO 打印模板 (sID, iType, 单据类型ID, 单据类型名称, 报表名称, UserID, 报表内容)
SELECT CASE WHEN p.sID > 0 THEN p.sID END, p.iType, p.单据类型ID, p.单据类型名称, p.报表名称, p.UserID, p.报表内容
FROM p;
