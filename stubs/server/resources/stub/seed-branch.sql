-- Rows of area "branch": two more branches (one stopped), the branch bill types with their number
-- prefixes, and the new-bill tiles of the branch bills (shown where the account set runs branches).
INSERT INTO 机构 (机构ID, 机构编码, 名称, 停用) VALUES
    (3, '003', '西城分店', 0),
    (4, '004', '开发区分店', 0),
    (5, '005', '老城分店', 1);

INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES
    (150, '机构发货单'), (151, '机构收货单'), (152, '机构发货退货单'), (153, '机构收货退货单'),
    (154, '机构发货单'), (155, '机构收货单'), (158, '机构要货单'), (159, '机构要货确认单');
UPDATE 单据类型 SET 编号前缀 = CASE 单据类型ID
    WHEN 150 THEN 'JGFH' WHEN 151 THEN 'JGSH' WHEN 152 THEN 'JGFT' WHEN 153 THEN 'JGST'
    WHEN 154 THEN 'JGFK' WHEN 155 THEN 'JGSK' WHEN 158 THEN 'JGYH' WHEN 159 THEN 'JGQR' ELSE 编号前缀 END;

-- Call 85: the branch new-bill tiles, every operator.
INSERT OR IGNORE INTO 模块权限 (UserID, QXCode, QXValue)
SELECT u.UserID, m.column1, 1
FROM 操作员 u, (VALUES ('jgyhd'), ('jgfhd'), ('jgshd'), ('jgfhthd'), ('jgshthd'), ('jgyhqrd')) m;
