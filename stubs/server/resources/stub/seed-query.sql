-- The "query" area's start rows: a warehouse requisition (119) and a stocktake collection (1002)
-- for the branch lists, and the tiles that open them.

INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES (119, '仓库要货单'), (1002, '盘点采集单');

INSERT OR IGNORE INTO 模块权限 (UserID, QXCode, QXValue)
SELECT u.UserID, m.column1, 1 FROM 操作员 u, (VALUES ('ckyhd'), ('pdcjd'), ('xsdyh'), ('flyhd')) m;

INSERT OR IGNORE INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT t.column1, u.UserID, m.column1, '', 1, 0
FROM 操作员 u, (VALUES (119), (1002), (1003)) t, (VALUES ('录入'), ('查看'), ('过账')) m;

INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 摘要, 制单人ID, 采集记录状态) VALUES
    (2001, 119,  'YH-0001', date('now', 'localtime'), 2, 4, 0, '已过账', '审核完成', '门店补货', 1, '未引用'),
    (2002, 119,  'YH-0002', date('now', 'localtime'), 2, 4, 0, '完成',   '审核完成', '', 1, '未引用'),
    (2003, 1002, 'PD-0001', date('now', 'localtime'), 1, 4, 0, '草稿',   '未审核', '', 1, '未引用');

INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额, 执行数量) VALUES
    (2001, 2001, 11, 2, 2, 5,  0, 0, 2),
    (2002, 2001, 21, 4, 2, 3,  0, 0, 0),
    (2003, 2002, 12, 2, 2, 4,  0, 0, 4),
    (2004, 2003, 11, 1, 1, 478, 0, 0, 0);

-- Call 95: copying a bill (OrdersDetail's 复制 needs 单据复制 and 录入) for every operator.
INSERT OR IGNORE INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT t.column1, u.UserID, '单据复制', '', 1, 0
FROM 操作员 u, (VALUES (0), (1), (3), (4), (5), (6), (100), (101), (119), (1002)) t;

-- Two split inspections of the draft XS-0002 (its line of 30 伊利纯牛奶 checked as 12 and 10).
INSERT INTO 分量验货单 (AutoID, BillSN, BillDate, Remark, Emp_ID, Oper_ID, Former_BID) VALUES
    (1, 'FLYH-0001', date('now', 'localtime'), '上午到货', 4, 1, 1002),
    (2, 'FLYH-0002', date('now', 'localtime'), '下午到货', 4, 1, 1002);
INSERT INTO 分量验货明细 (List_ID, AutoID, Former_List_ID, CheckNumber) VALUES
    (1, 1, 4, 12),
    (2, 2, 4, 10);

-- Call 81: the query, inspection and warning switches the lists read from "ordergoods".
INSERT OR IGNORE INTO 项目权限 (UserID, 权限项, 权限)
SELECT u.UserID, m.column1, 1
FROM 操作员 u, (VALUES ('业务草稿'), ('经营历程'), ('进货订单报警'), ('销售订单报警'), ('yw'), ('dd'), ('flyhd'), ('xsdyh')) m;

-- Orders for the warnings: one purchase order due two days ago, one sales order due next week.
INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 制单人ID) VALUES
    (2101, 5, 'JHDD-0001', date('now', 'localtime', '-7 days'), 3, 1, 3, 920.00, '已过账', '审核完成', 1),
    (2102, 6, 'XSDD-0001', date('now', 'localtime', '-1 days'), 1, 1, 2, 480.00, '已过账', '审核完成', 1);
INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES
    (2101, 2101, 11, 2, 1, 20, 46.00, 920.00),
    (2102, 2102, 11, 2, 1, 8, 60.00, 480.00);
INSERT INTO 订单交期 (单据ID, 交货日期) VALUES
    (2101, date('now', 'localtime', '-2 days')),
    (2102, date('now', 'localtime', '+7 days'));
