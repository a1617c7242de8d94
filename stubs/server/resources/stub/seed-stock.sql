-- The "stock" area's rows: bill numbers of the stock transfer (7) and the warehouse requisition (119).
UPDATE 单据类型 SET 编号前缀 = CASE 单据类型ID WHEN 7 THEN 'DB' WHEN 119 THEN 'YH' ELSE 编号前缀 END;
