-- Start data of the "report" part (daily report, reports, rankings, report tiles): the module
-- switches and settings of the report tiles and screens, and bills of a second day (yesterday),
-- so the reports compute from the bills of two days.

-- Call 85: report modules, daily-report, report and ranking tabs, the report tiles (admin only).
INSERT OR REPLACE INTO 模块权限 (UserID, QXCode, QXValue)
SELECT 1, m.column1, 1
FROM (VALUES ('rb'), ('bb'), ('ph'), ('rbzj'), ('rbys'), ('rbyf'), ('rbxx'), ('rbcg'), ('rbfy'), ('rbsr'),
             ('rbzb'), ('brsx'), ('bblr'), ('bbkc'), ('bbqs'), ('bbzz'), ('xs'), ('xsskhz'), ('xsdzcx'),
             ('xsddqcgzb'), ('xsddzxqk'), ('zycgjh'), ('dwysyf'), ('wldwfytj'), ('xlhztb'), ('spjgyhtj'),
             ('jgfhphb'), ('jgyhdcx'), ('jgkcfb'), ('jgwldz'), ('jgxsfb'), ('jgysyfcx'), ('jgzdxshzb'),
             ('jgfhmxtj'), ('jgshmxtj'), ('jgyhqrdcl'), ('jgyhqrdcx'), ('jgyhqrdzxqk'), ('jgyhzxqk'),
             ('ckyhd'), ('flyhd'), ('pdcjd'), ('xsdyh')) m;

-- Call 81: the settings the report tiles and warnings ask for.
INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限)
SELECT 1, m.column1, 1
FROM (VALUES ('销售明细统计'), ('销售对账查询'), ('职员进货统计'), ('单位应收应付'), ('序列号状态表'),
             ('往来单位费用统计'), ('客户无交易提醒'), ('交货日期报警'), ('订单查询'), ('商品销售排行榜'),
             ('业务员销售排行榜'), ('往来单位排行榜'), ('销售订单执行情况'), ('销售订单全程跟踪表'),
             ('商品信息'), ('商品信息查看'), ('负库存报警')) m;

-- Bills of yesterday: a posted sale to 永辉便利店 and a posted purchase from 伊利乳业经销处.
INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 摘要, 制单人ID) VALUES
    (1006, 1, 'XS-0006', date('now', 'localtime', '-1 days'), 2, 1, 2, 200.00, '已过账', '审核完成', '永辉补货', 1),
    (1007, 0, 'JH-0002', date('now', 'localtime', '-1 days'), 4, 1, 3, 380.00, '已过账', '审核完成', '', 1);

INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES
    (7, 1006, 12, 2, 1, 5, 40.00, 200.00),
    (8, 1007, 21, 4, 1, 10, 38.00, 380.00);

INSERT INTO 单据收付款 (单据ID, 账户ID, 金额, 收付类型) VALUES
    (1006, 1, 150.00, '收款'),
    (1007, 2, 380.00, '付款');

-- An expense bill of today for freight with 青岛啤酒华北分公司 (现金费用单: no goods lines; the expense item is its 摘要).
INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES (102, '现金费用单');
INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 摘要, 制单人ID) VALUES
    (1008, 102, 'FY-0001', date('now', 'localtime'), 3, NULL, 1, 50.00, '已过账', '审核完成', '运费', 1);
INSERT INTO 单据收付款 (单据ID, 账户ID, 金额, 收付类型) VALUES (1008, 1, 50.00, '付款');

-- A sales order of today for 华联超市, due two days ago and not yet executed.
INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 摘要, 制单人ID, 交货日期) VALUES
    (1009, 6, 'XSDD-0002', date('now', 'localtime'), 1, 1, 2, 600.00, '已过账', '审核完成', '春节备货', 1, date('now', 'localtime', '-2 days'));
INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES
    (9, 1009, 11, 2, 1, 10, 60.00, 600.00);

-- A second branch and today's branch bills: its requisition, the confirmation, the shipment to it,
-- and a receipt back from it.
INSERT INTO 机构 (机构ID, 机构编码, 名称) VALUES (2, '002', '东城分店');
INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES (150, '机构发货单'), (151, '机构收货单'), (158, '机构要货单'), (159, '机构要货确认单');
INSERT INTO 单据 (单据ID, 单据类型ID, 单据编号, 单据日期, 往来单位ID, 仓库ID, 职员ID, 金额, 单据状态, 审核状态, 摘要, 制单人ID, 机构ID) VALUES
    (1010, 158, 'JGYH-0001', date('now', 'localtime'), NULL, 1, 4, 230.00, '已过账', '审核完成', '分店补货', 1, 2),
    (1011, 159, 'JGQR-0001', date('now', 'localtime'), NULL, 1, 4, 230.00, '已过账', '审核完成', '', 1, 2),
    (1012, 150, 'JGFH-0001', date('now', 'localtime'), NULL, 1, 4, 230.00, '已过账', '审核完成', '', 1, 2),
    (1013, 151, 'JGSH-0001', date('now', 'localtime'), NULL, 1, 4, 56.00, '已过账', '审核完成', '', 1, 2);
INSERT INTO 单据明细 (ListID, 单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额) VALUES
    (10, 1010, 11, 2, 1, 5, 46.00, 230.00),
    (11, 1011, 11, 2, 1, 5, 46.00, 230.00),
    (12, 1012, 11, 2, 1, 5, 46.00, 230.00),
    (13, 1013, 12, 2, 1, 2, 28.00, 56.00);

-- Two serial numbers taken in by today's purchase JH-0001; one of them went out with XS-0001.
INSERT INTO 序列号 (序列号, 商品ID, 仓库ID, 入库单据ID, 出库单据ID) VALUES
    ('SN-QD-0001', 11, 1, 1004, NULL),
    ('SN-QD-0002', 11, 1, 1004, 1001);
