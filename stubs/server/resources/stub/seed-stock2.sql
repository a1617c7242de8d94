-- The "stock2" area: the stocktaking capture (1002) counts one warehouse, so its quantity right
-- has no direction (BillGoodsFragment2 reads "允许修改数量" as it is).
INSERT OR IGNORE INTO 单据类型配置 (单据类型ID, UserID, 权限项, Direction, 权限, 值)
SELECT 1002, u.UserID, '允许修改数量', '', 1, 0 FROM 操作员 u;
