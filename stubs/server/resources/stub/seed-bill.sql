-- Bill numbers (Call 96, Bill2.api): <编号前缀>-<yyyyMMdd>-<4-digit sequence of that type and day>.
UPDATE 单据类型 SET 编号前缀 = CASE 单据类型ID
    WHEN 0 THEN 'JH' WHEN 1 THEN 'XS' WHEN 3 THEN 'JT' WHEN 4 THEN 'XT' WHEN 5 THEN 'JD' WHEN 6 THEN 'XD' ELSE 编号前缀 END;

-- Call 81: after a submit the bill screen opens the bill list only with 经营历程 (posted bills) or
-- 业务草稿 (drafts) (BasePresenterImpl.submitBill); admin has every right, lina sees only her history.
INSERT OR IGNORE INTO 项目权限 (UserID, 权限项, 权限)
SELECT u.UserID, m.column1, CASE WHEN u.UserID = 1 THEN 1 ELSE m.column2 END
FROM 操作员 u, (VALUES ('经营历程', 1), ('业务草稿', 0)) m;
