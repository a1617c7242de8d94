-- Rows of area "money".

INSERT INTO 费用科目 (科目ID, 科目编码, 科目名称) VALUES
    (1, '6601', '运输费'),
    (2, '6602', '办公费'),
    (3, '6603', '水电费'),
    (4, '6604', '差旅费');

-- Call 95 for the money bills (102 现金费用单, 103 一般费用单, 105 转款单) and the branch bills
-- (150–159), with the same items as seed.sql gives the others; the money bills (100–105) also
-- carry the edit switches of their lines' amount and note (允许修改<单据名称>金额 / 备注).
INSERT INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT t.column1, u.UserID, m.column1, m.column2, 1, m.column3
FROM 操作员 u,
     (VALUES (102), (103), (105), (150), (151), (152), (153), (154), (155), (158), (159)) t,
     (VALUES ('录入', '', 0), ('查看', '', 0), ('过账', '', 0), ('允许修改数量', 'in', 0),
             ('允许修改数量', 'out', 0), ('允许修改单据单价', 'in', 0), ('允许修改单据单价', 'out', 0),
             ('允许修改单位', 'in', 0), ('允许修改单位', 'out', 0), ('允许修改折扣', '', 0),
             ('允许整单优惠', 'out', 0), ('单据打印次数限制（为0表示不限制）', '', 3)) m;

INSERT INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT t.column1, u.UserID, '允许修改' || t.column2 || m.column1, '', 1, 0
FROM 操作员 u,
     (VALUES (100, '付款单'), (101, '收款单'), (102, '现金费用单'), (103, '一般费用单'), (105, '转款单')) t,
     (VALUES ('金额'), ('备注')) m;

-- Call 85: the new-bill tiles of the money bills, every operator.
INSERT OR IGNORE INTO 模块权限 (UserID, QXCode, QXValue)
SELECT u.UserID, m.column1, 1 FROM 操作员 u, (VALUES ('skd'), ('fkd'), ('xjfyd'), ('ybfyd'), ('zkd')) m;
