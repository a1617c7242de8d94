-- Bill types of the "types" area: their names, tile switches and entry rights.
INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES
    (7, '调价调拨单'), (14, '销售换货单'), (119, '仓库要货单'), (135, '仓库入库单'), (136, '仓库出库单'),
    (1002, '盘点采集单');

-- Call 85: the new-bill tiles of these types, every operator.
INSERT OR IGNORE INTO 模块权限 (UserID, QXCode, QXValue)
SELECT u.UserID, m.column1, 1
FROM 操作员 u, (VALUES ('xsthd'), ('xshhd'), ('tjddd'), ('pdcjd'), ('ckyhd'), ('ckrkd'), ('ckckd')) m;

-- Call 95: entry, view and post rights of these types, every operator.
INSERT OR IGNORE INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT t.column1, u.UserID, m.column1, m.column2, 1, m.column3
FROM 操作员 u,
     (VALUES (7), (14), (119), (135), (136), (1002)) t,
     (VALUES ('录入', '', 0), ('查看', '', 0), ('过账', '', 0), ('允许修改数量', 'in', 0),
             ('允许修改数量', 'out', 0), ('允许修改单据单价', 'in', 0), ('允许修改单据单价', 'out', 0),
             ('允许修改单位', 'in', 0), ('允许修改单位', 'out', 0), ('允许修改折扣', '', 0),
             ('单据打印次数限制（为0表示不限制）', '', 3)) m;

-- Call 95: the single goods list and the goods picker (no direction) read 允许修改单据单价 and
-- 允许修改数量 as they are; each holds where a directed one of the type holds.
INSERT OR IGNORE INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT 单据类型ID, UserID, 权限项, '', max(权限), 0 FROM 单据类型配置
WHERE 权限项 IN ('允许修改单据单价', '允许修改数量') AND Direction <> '' GROUP BY 单据类型ID, UserID, 权限项;

-- Call 97: the sales posting mode for every bill type (the server answers it for each type; the
-- stock presenters read it with !!). Type 1 keeps its own row.
INSERT OR IGNORE INTO 系统配置 (类型ID, 内容, 值) VALUES (0, '销售立账方式', 0);
