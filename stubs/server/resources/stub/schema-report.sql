-- Tables and views of the "report" part (daily report, reports, rankings, report tiles).

-- One row per line of a posted bill, with what the reports read: partner, staff, warehouse,
-- goods, quantity in base units and the line's cost (warehouse cost price × base quantity).
CREATE VIEW 报表明细 AS
SELECT b.单据ID, b.单据ID AS s_ID, b.单据类型ID, t.名称 AS 单据类型, b.单据编号, b.单据日期,
       b.往来单位ID, coalesce(c.名称, '') AS 往来单位, coalesce(c.往来单位编码, '') AS 往来单位编码,
       b.仓库ID, coalesce(s.名称, '') AS 仓库, b.职员ID, coalesce(e.职员名称, '') AS 经手人,
       b.单据状态, b.审核状态, b.摘要, b.附加说明,
       d.ListID, d.商品ID, g.商品名称, g.商品编码, g.规格, g.型号, g.产地, n.单位名称 AS 单位,
       d.数量, d.单价, d.金额, d.数量 * u.换算率 AS 基本数量,
       round(d.数量 * u.换算率 * coalesce((SELECT avg(k.成本价) FROM 库存 k WHERE k.商品ID = d.商品ID), 0), 2) AS 成本金额
FROM 单据 b
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
JOIN 单据明细 d ON d.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 往来单位 c ON c.往来单位ID = b.往来单位ID
LEFT JOIN 仓库 s ON s.仓库ID = b.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE b.单据状态 = '已过账';

-- Delivery date of an order bill (销售订单 / 进货订单); '' on other bills.
ALTER TABLE 单据 ADD COLUMN 交货日期 TEXT NOT NULL DEFAULT '';

-- The other branch of a branch bill (机构要货单 158, 要货确认单 159, 机构发货单 150, 机构收货单 151).
ALTER TABLE 单据 ADD COLUMN 机构ID INTEGER REFERENCES 机构 (机构ID);

-- One row per line of a branch bill, with the counter-branch, goods and amounts the branch reports read.
CREATE VIEW 机构明细 AS
SELECT b.单据ID, b.单据类型ID, t.名称 AS 单据类型, b.单据编号, b.单据日期, b.机构ID, o.机构编码, o.名称 AS 机构名称,
       coalesce(s.名称, '') AS 仓库名称, coalesce(s.仓库编码, '') AS 仓库编码, coalesce(e.职员名称, '') AS 经手人,
       b.审核状态, b.单据状态, b.摘要, b.附加说明, d.ListID, d.商品ID, g.商品名称, g.商品编码, g.助记码 AS 速记码, g.规格, g.型号, g.产地,
       n.单位名称 AS 单位, u.换算率, d.数量, d.单价, d.金额, d.数量 * u.换算率 AS 基本数量,
       round(d.数量 * u.换算率 * coalesce((SELECT avg(k.成本价) FROM 库存 k WHERE k.商品ID = d.商品ID), 0), 2) AS 成本金额
FROM 单据 b
JOIN 单据类型 t ON t.单据类型ID = b.单据类型ID
JOIN 机构 o ON o.机构ID = b.机构ID
JOIN 单据明细 d ON d.单据ID = b.单据ID
JOIN 商品 g ON g.商品ID = d.商品ID
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
JOIN 计量单位 n ON n.单位ID = d.单位ID
LEFT JOIN 仓库 s ON s.仓库ID = b.仓库ID
LEFT JOIN 职员 e ON e.职员ID = b.职员ID
WHERE b.单据类型ID IN (150, 151, 158, 159) AND b.单据状态 = '已过账';

-- Serial numbers of goods (序列号状态表): the bill that took it in and the one that took it out.
CREATE TABLE 序列号 (
    序列号      TEXT PRIMARY KEY,
    商品ID      INTEGER NOT NULL REFERENCES 商品 (商品ID),
    仓库ID      INTEGER REFERENCES 仓库 (仓库ID),
    入库单据ID  INTEGER REFERENCES 单据 (单据ID),
    出库单据ID  INTEGER REFERENCES 单据 (单据ID)
);
