-- Rows of area "money3": the money bill types (their list joins 单据类型) and their number prefixes.
INSERT OR IGNORE INTO 单据类型 (单据类型ID, 名称) VALUES
    (100, '付款单'), (101, '收款单'), (102, '现金费用单'), (103, '一般费用单'), (105, '转款单');
UPDATE 单据类型 SET 编号前缀 = CASE 单据类型ID
    WHEN 100 THEN 'FK' WHEN 101 THEN 'SK' WHEN 102 THEN 'FY' WHEN 103 THEN 'YF' WHEN 105 THEN 'ZK' ELSE 编号前缀 END;
