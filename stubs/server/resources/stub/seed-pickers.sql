-- Rows of the "pickers" area of the ERP server stand-in; loaded after seed.sql (see parts.txt).

-- Call 81: the item right to change a bill line's unit (the line menu's 选择单位), every operator.
INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) SELECT UserID, '允许修改单位', 1 FROM 操作员;

-- Delivery addresses of 华联超市 besides its address of record.
INSERT INTO 送货地址 (地址ID, 往来单位ID, 卡ID, 地址, 联系人, 手机, 联系电话) VALUES
    (1, 1, NULL, '北京市朝阳区建国路88号华联仓库', '赵强', '13900000011', ''),
    (2, 1, NULL, '北京市海淀区中关村大街1号', '孙丽', '13900000012', '010-62000001');
