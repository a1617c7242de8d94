-- Call 81: after an order is saved the bill screen opens the order list only with "<type name>查询"
-- (BasePresenterImpl.submitBill); admin has every right.
INSERT OR IGNORE INTO 项目权限 (UserID, 权限项, 权限)
SELECT u.UserID, m.column1, CASE WHEN u.UserID = 1 THEN 1 ELSE 0 END
FROM 操作员 u, (VALUES ('进货订单查询'), ('销售订单查询')) m;
