-- Sharing: the SQL behind GetReportImageBS.api (stub/ShareApi.java).

-- Call ReportImage
-- The server's image of a bill in one of its print styles (ShareConfirmFragment's remote image):
-- (bill id, bill type, style List_ID) -> one row per bill line: the style's name, the bill's
-- number, date, partner and amount, the line's goods, quantity, unit, price and amount.
WITH p (单据ID, 单据类型ID, List_ID) AS (SELECT ?, ?, ?)
SELECT s.ShowName, b.单据编号, b.单据日期, ifnull(w.名称, '') AS 往来单位, b.金额 AS 单据金额,
       g.商品名称, d.数量, u.单位名称, d.单价, d.金额
FROM p
JOIN 单据 b ON b.单据ID = p.单据ID AND b.单据类型ID = p.单据类型ID
JOIN 打印样式 s ON s.List_ID = p.List_ID AND s.单据类型ID = b.单据类型ID
LEFT JOIN 往来单位 w ON w.往来单位ID = b.往来单位ID
JOIN 单据明细 d ON d.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 计量单位 u ON u.单位ID = d.单位ID
ORDER BY d.ListID;
