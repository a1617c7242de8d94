-- Printing
INSERT INTO 打印样式 (List_ID, 单据类型ID, ShowName) VALUES
    (21, 1, '销售单标准样式'), (22, 1, '销售单简洁样式'), (31, 0, '进货单标准样式');

INSERT INTO 云打印设备 (设备ID, 校验码, 型号ID, 型号, 已绑定, 状态码, 状态) VALUES
    ('MCP58A0001', '6688', 1, 'MCP-58', 1, 1, '在线'),
    ('MCP58B0002', '1234', 1, 'MCP-58', 0, 1, '在线');

INSERT INTO 云打印机登记 (s_ID, u_Code, typeID, u_Name, 校验码) VALUES
    (1, 'MCP58A0001', 1, 'MCP-58', '6688');
