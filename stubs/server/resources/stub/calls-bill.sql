-- Calls of the bill editor (the "bill" part of the stand-in): numbering and the save/post of a
-- bill through Bill2.api (stub.ErpServer.bill2 reads the request into 提交单据 / 提交明细 /
-- 提交收付款 with "WL-bill", "WL-line", "WL-pay", then runs "WL-save" in the same transaction).

-- Call 96
-- Next bill number (BillSubmitter.fetchNewBillNo: orderTypeId, creator, uid;
-- BasePresenterImpl.refreshOrderNo: orderTypeId, orderDate, uid) -> 单据编号. The day is the
-- second value when it is a date, else today.
WITH p (类型, 参数, UserID) AS (SELECT ?, ?, ?),
     d (类型, 日期) AS (SELECT p.类型, CASE WHEN CAST(p.参数 AS TEXT) GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]*'
                                     THEN substr(p.参数, 1, 10) ELSE date('now', 'localtime') END FROM p),
     k (类型, 前缀) AS (SELECT d.类型, coalesce(t.编号前缀, 'DJ') || '-' || replace(d.日期, '-', '') || '-'
                        FROM d LEFT JOIN 单据类型 t ON t.单据类型ID = d.类型)
SELECT k.前缀 || printf('%04d', coalesce((SELECT max(CAST(substr(b.单据编号, length(k.前缀) + 1) AS INTEGER))
                                          FROM 单据 b WHERE b.单据类型ID = k.类型 AND b.单据编号 LIKE k.前缀 || '%'), 0) + 1) AS 单据编号
FROM k;

-- Call WL-bill
-- The master record of a WL request (bill2 picks the values out of M_Data by position).
DELETE FROM 提交单据;
DELETE FROM 提交明细;
DELETE FROM 提交收付款;
INSERT INTO 提交单据 (单据ID, 单据编号, 单据类型ID, 单据日期, 单据时间, 过账, 整单优惠, 往来单位ID, 结算单位ID,
                      仓库ID, 仓库ID2, 职员ID, 部门ID, 附加说明, 摘要, 制单人ID, UUID, 数量合计, 金额, 收付款金额)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- Call WL-line
-- One line of D_Data1 (ListID < 0: a line deleted from the draft).
INSERT INTO 提交明细 (行号, ListID, 仓库ID, 商品ID, 单位ID, 批号, 出厂日期, 数量, 单价, 折扣, 折后单价, 税率, 赠品,
                      商品备注, 成本价, 保质期截止日期, 方向, 序列号, 金额, 折后金额, 含税单价, 含税金额, 成本金额)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- Call WL-pay
-- One payment row of D_Data2: (账户ID, 金额).
INSERT INTO 提交收付款 (账户ID, 金额) VALUES (?, ?);

-- Call WL-save
-- Stores the request: a new bill (单据ID 0) gets a row and, when its number is empty or taken, a
-- new number; a draft, or a posted bill not yet audited, saved again is rewritten (the posted one's
-- stock, balance, accounts and serials moved back first; a stock transfer's Transfer-in too).
-- Posting (过账 = 1) moves the stock of the lines (in base units: 方向 1 out, 2 in; services keep
-- none), their serials (out: 出库单据ID the bill; in: in stock at the line's warehouse), the
-- partner's balance and the accounts.
UPDATE 提交单据 SET 仓库ID = CASE WHEN 仓库ID > 0 THEN 仓库ID END, 仓库ID2 = CASE WHEN 仓库ID2 > 0 THEN 仓库ID2 END;
UPDATE 提交明细 SET 仓库ID = coalesce(CASE WHEN 仓库ID > 0 THEN 仓库ID END,
                                      (SELECT coalesce(s.仓库ID2, s.仓库ID) FROM 提交单据 s));
UPDATE 提交单据 SET 仓库ID2 = coalesce(仓库ID2, CASE WHEN 仓库ID IS NULL THEN (SELECT 仓库ID FROM 提交明细 ORDER BY 行号 LIMIT 1) END);
UPDATE 提交单据 SET 结果 = '单据不存在或已过账，不能再次保存'
WHERE 单据ID > 0 AND NOT EXISTS (SELECT 1 FROM 单据 b WHERE b.单据ID = 提交单据.单据ID
                                 AND b.单据类型ID = 提交单据.单据类型ID AND (b.单据状态 = '草稿' OR b.审核状态 = '未审核'));
UPDATE 提交单据 SET 结果 = '单据没有商品明细' WHERE 结果 = '' AND NOT EXISTS (SELECT 1 FROM 提交明细 WHERE ListID >= 0);
UPDATE 提交单据 SET 单据编号 = (
    SELECT k.前缀 || printf('%04d', coalesce((SELECT max(CAST(substr(b.单据编号, length(k.前缀) + 1) AS INTEGER))
                                              FROM 单据 b WHERE b.单据类型ID = s.单据类型ID AND b.单据编号 LIKE k.前缀 || '%'), 0) + 1)
    FROM 提交单据 s, (SELECT coalesce(t.编号前缀, 'DJ') || '-' || replace(s2.单据日期, '-', '') || '-' AS 前缀
                      FROM 提交单据 s2 LEFT JOIN 单据类型 t ON t.单据类型ID = s2.单据类型ID) k)
WHERE 结果 = '' AND (单据编号 = '' OR EXISTS (SELECT 1 FROM 单据 b WHERE b.单据编号 = 提交单据.单据编号 AND b.单据ID <> 提交单据.单据ID));
UPDATE 库存 SET 实际数量 = 库存.实际数量 - m.变动, 可用数量 = 库存.可用数量 - m.变动
FROM (SELECT d.商品ID, d.仓库ID, d.批号, sum(CASE d.方向 WHEN 2 THEN 1 ELSE -1 END * d.数量 * u.换算率) AS 变动
      FROM 单据明细 d JOIN 重存过账单据 b ON b.单据ID = d.单据ID
      JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
      JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
      WHERE d.方向 IN (1, 2) GROUP BY d.商品ID, d.仓库ID, d.批号) m
WHERE 库存.商品ID = m.商品ID AND 库存.仓库ID = m.仓库ID AND 库存.批号 = m.批号;
UPDATE 库存 SET 实际数量 = 库存.实际数量 - m.变动, 可用数量 = 库存.可用数量 - m.变动
FROM (SELECT d.商品ID, b.仓库ID2 AS 仓库ID, d.批号, sum(d.数量 * u.换算率) AS 变动
      FROM 单据明细 d JOIN 重存过账单据 b ON b.单据ID = d.单据ID AND b.单据类型ID = 7 AND b.仓库ID2 IS NOT NULL
      JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
      JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
      WHERE d.方向 = 1 GROUP BY d.商品ID, b.仓库ID2, d.批号) m
WHERE 库存.商品ID = m.商品ID AND 库存.仓库ID = m.仓库ID AND 库存.批号 = m.批号;
WITH RECURSIVE n (仓库ID, 仓库ID2, 序列号, 余) AS (
    SELECT d.仓库ID, b.仓库ID2, '', d.序列号 || ','
    FROM 单据明细 d JOIN 重存过账单据 b ON b.单据ID = d.单据ID AND b.单据类型ID = 7 AND b.仓库ID2 IS NOT NULL WHERE d.方向 = 1
    UNION ALL SELECT 仓库ID, 仓库ID2, substr(余, 1, instr(余, ',') - 1), substr(余, instr(余, ',') + 1) FROM n WHERE 余 <> '')
UPDATE 序列号 SET 仓库ID = n.仓库ID FROM n
WHERE 序列号.序列号 = n.序列号 AND 序列号.仓库ID = n.仓库ID2 AND 序列号.出库单据ID IS NULL;
UPDATE 往来单位 SET
    应收余额 = 应收余额 - (SELECT CASE b.单据类型ID WHEN 1 THEN 1 WHEN 4 THEN -1 ELSE 0 END * (b.金额 - b.收付款金额) FROM 重存过账单据 b),
    应付余额 = 应付余额 - (SELECT CASE b.单据类型ID WHEN 0 THEN 1 WHEN 3 THEN -1 ELSE 0 END * (b.金额 - b.收付款金额) FROM 重存过账单据 b)
WHERE 往来单位ID = (SELECT coalesce(b.结算单位ID, b.往来单位ID) FROM 重存过账单据 b);
UPDATE 账户 SET 余额 = 账户.余额 - CASE WHEN b.单据类型ID IN (0, 4) THEN -1 ELSE 1 END * r.金额
FROM 单据收付款 r JOIN 重存过账单据 b ON b.单据ID = r.单据ID
WHERE 账户.账户ID = r.账户ID;
UPDATE 序列号 SET 出库单据ID = NULL
WHERE 出库单据ID = (SELECT 单据ID FROM 重存过账单据);
DELETE FROM 序列号
WHERE 入库单据ID = (SELECT 单据ID FROM 重存过账单据);
INSERT INTO 单据 (单据类型ID, 单据编号, 单据日期, 单据时间, 往来单位ID, 结算单位ID, 仓库ID, 仓库ID2, 职员ID, 部门ID,
                  金额, 整单优惠, 数量合计, 收付款金额, 单据状态, 摘要, 附加说明, 制单人ID, UUID)
SELECT 单据类型ID, 单据编号, 单据日期, 单据时间, nullif(往来单位ID, 0), nullif(结算单位ID, 0),
       coalesce(仓库ID2, 仓库ID), CASE WHEN 仓库ID2 > 0 AND 仓库ID > 0 THEN 仓库ID END,
       nullif(职员ID, 0), nullif(部门ID, 0), 金额, 整单优惠, 数量合计, 收付款金额,
       CASE 过账 WHEN 1 THEN '已过账' ELSE '草稿' END, 摘要, 附加说明, 制单人ID, UUID
FROM 提交单据 WHERE 结果 = '' AND 单据ID <= 0;
UPDATE 提交单据 SET 单据ID = last_insert_rowid() WHERE 结果 = '' AND 单据ID <= 0;
UPDATE 单据 SET (单据编号, 单据日期, 单据时间, 往来单位ID, 结算单位ID, 仓库ID, 仓库ID2, 职员ID, 部门ID, 金额, 整单优惠,
                 数量合计, 收付款金额, 单据状态, 摘要, 附加说明, UUID) =
    (SELECT 单据编号, 单据日期, 单据时间, nullif(往来单位ID, 0), nullif(结算单位ID, 0),
            coalesce(仓库ID2, 仓库ID), CASE WHEN 仓库ID2 > 0 AND 仓库ID > 0 THEN 仓库ID END,
            nullif(职员ID, 0), nullif(部门ID, 0), 金额, 整单优惠, 数量合计, 收付款金额,
            CASE 过账 WHEN 1 THEN '已过账' ELSE '草稿' END, 摘要, 附加说明, UUID FROM 提交单据)
WHERE 单据ID = (SELECT 单据ID FROM 提交单据 WHERE 结果 = '');
DELETE FROM 单据明细 WHERE 单据ID = (SELECT 单据ID FROM 提交单据 WHERE 结果 = '');
DELETE FROM 单据收付款 WHERE 单据ID = (SELECT 单据ID FROM 提交单据 WHERE 结果 = '');
INSERT INTO 单据明细 (单据ID, 商品ID, 单位ID, 仓库ID, 数量, 单价, 金额, 折扣, 批号, 商品备注, 行号, 方向, 折后单价,
                      折后金额, 税率, 含税单价, 含税金额, 成本价, 成本金额, 赠品, 出厂日期, 保质期截止日期, 序列号)
SELECT s.单据ID, l.商品ID, l.单位ID, l.仓库ID,
       l.数量, l.单价, l.金额, l.折扣, l.批号, l.商品备注, l.行号, l.方向, l.折后单价, l.折后金额, l.税率,
       l.含税单价, l.含税金额, l.成本价, l.成本金额, l.赠品, l.出厂日期, l.保质期截止日期, l.序列号
FROM 提交明细 l, 提交单据 s WHERE s.结果 = '' AND l.ListID >= 0 ORDER BY l.行号;
INSERT INTO 单据收付款 (单据ID, 账户ID, 金额, 收付类型)
SELECT s.单据ID, p.账户ID, sum(p.金额), CASE WHEN s.单据类型ID IN (0, 4, 5) THEN '付款' ELSE '收款' END
FROM 提交收付款 p, 提交单据 s WHERE s.结果 = '' AND p.账户ID > 0 AND p.金额 <> 0 GROUP BY s.单据ID, p.账户ID;
INSERT OR IGNORE INTO 库存 (商品ID, 仓库ID, 批号, 出厂日期, 保质期截止日期, 成本价)
SELECT d.商品ID, d.仓库ID, d.批号, d.出厂日期, d.保质期截止日期, d.成本价
FROM 单据明细 d JOIN 提交单据 s ON s.单据ID = d.单据ID AND s.结果 = '' AND s.过账 = 1
JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
WHERE d.方向 IN (1, 2) AND d.仓库ID IS NOT NULL;
UPDATE 库存 SET 实际数量 = 库存.实际数量 + m.变动, 可用数量 = 库存.可用数量 + m.变动
FROM (SELECT d.商品ID, d.仓库ID, d.批号, sum(CASE d.方向 WHEN 2 THEN 1 ELSE -1 END * d.数量 * u.换算率) AS 变动
      FROM 单据明细 d JOIN 提交单据 s ON s.单据ID = d.单据ID AND s.结果 = '' AND s.过账 = 1
      JOIN 商品 g ON g.商品ID = d.商品ID AND g.商品属性 = 0
      JOIN 商品单位 u ON u.商品ID = d.商品ID AND u.单位ID = d.单位ID
      WHERE d.方向 IN (1, 2) GROUP BY d.商品ID, d.仓库ID, d.批号) m
WHERE 库存.商品ID = m.商品ID AND 库存.仓库ID = m.仓库ID AND 库存.批号 = m.批号;
WITH RECURSIVE n (商品ID, 仓库ID, 方向, 序列号, 余) AS (
    SELECT d.商品ID, d.仓库ID, d.方向, '', d.序列号 || ','
    FROM 单据明细 d JOIN 提交单据 s ON s.单据ID = d.单据ID AND s.结果 = '' AND s.过账 = 1 WHERE d.方向 IN (1, 2)
    UNION ALL SELECT 商品ID, 仓库ID, 方向, substr(余, 1, instr(余, ',') - 1), substr(余, instr(余, ',') + 1) FROM n WHERE 余 <> '')
INSERT INTO 序列号 (序列号, 商品ID, 仓库ID, 入库单据ID, 出库单据ID)
SELECT n.序列号, n.商品ID, n.仓库ID, CASE n.方向 WHEN 2 THEN s.单据ID END, CASE n.方向 WHEN 1 THEN s.单据ID END
FROM n, 提交单据 s WHERE n.序列号 <> '' AND (n.方向 = 2 OR n.序列号 IN (SELECT 序列号 FROM 序列号))
ON CONFLICT (序列号) DO UPDATE SET 仓库ID = excluded.仓库ID, 入库单据ID = coalesce(excluded.入库单据ID, 入库单据ID),
                                   出库单据ID = excluded.出库单据ID;
UPDATE 往来单位 SET
    应收余额 = 应收余额 + (SELECT CASE s.单据类型ID WHEN 1 THEN 1 WHEN 4 THEN -1 ELSE 0 END * (s.金额 - s.收付款金额) FROM 提交单据 s),
    应付余额 = 应付余额 + (SELECT CASE s.单据类型ID WHEN 0 THEN 1 WHEN 3 THEN -1 ELSE 0 END * (s.金额 - s.收付款金额) FROM 提交单据 s)
WHERE 往来单位ID = (SELECT coalesce(nullif(s.结算单位ID, 0), s.往来单位ID) FROM 提交单据 s WHERE s.结果 = '' AND s.过账 = 1);
UPDATE 账户 SET 余额 = 账户.余额 + CASE WHEN s.单据类型ID IN (0, 4) THEN -1 ELSE 1 END * p.金额
FROM (SELECT 账户ID, sum(金额) AS 金额 FROM 提交收付款 GROUP BY 账户ID) p, 提交单据 s
WHERE 账户.账户ID = p.账户ID AND s.结果 = '' AND s.过账 = 1;
SELECT CASE WHEN 结果 = '' THEN 单据ID ELSE 0 END AS BillID,
       CASE WHEN 结果 <> '' THEN 结果 WHEN 过账 = 1 THEN '单据过账成功' ELSE '草稿保存成功' END AS Result,
       单据编号
FROM 提交单据;

-- Call WL-card
-- The member card number (M_Data[17], memcardno) of the bill WL-save stored.
UPDATE 单据 SET 会员卡号 = coalesce(?, '') WHERE 单据ID = (SELECT 单据ID FROM 提交单据 WHERE 结果 = '');

-- Call 99
-- Default header values of a new bill (ConfigLoader.buildOrderIdList from the user's defultset;
-- BasePresenterImpl's cash account): (handin staff, depart, customer, supplier, out-warehouse,
-- in-warehouse, pay account, receive account ids; -1 = unset, then uid) -> one row per slot in
-- that order: 基本信息ID, 名称 (0 / '' for an unset or unknown id), inTray (warehouse rows: 货位管理).
WITH p (经手人, 部门, 客户, 供应商, 出库仓库, 入库仓库, 付款账户, 收款账户, UserID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?),
     slot (序号, 基本信息ID, 名称, inTray) AS (
    SELECT 1, e.职员ID, e.职员名称, 0 FROM p LEFT JOIN 职员 e ON e.职员ID = p.经手人
    UNION ALL SELECT 2, d.部门ID, d.部门名称, 0 FROM p LEFT JOIN 部门 d ON d.部门ID = p.部门
    UNION ALL SELECT 3, c.往来单位ID, c.名称, 0 FROM p LEFT JOIN 往来单位 c ON c.往来单位ID = p.客户
    UNION ALL SELECT 4, c.往来单位ID, c.名称, 0 FROM p LEFT JOIN 往来单位 c ON c.往来单位ID = p.供应商
    UNION ALL SELECT 5, s.仓库ID, s.名称, s.货位管理 FROM p LEFT JOIN 仓库 s ON s.仓库ID = p.出库仓库
    UNION ALL SELECT 6, s.仓库ID, s.名称, s.货位管理 FROM p LEFT JOIN 仓库 s ON s.仓库ID = p.入库仓库
    UNION ALL SELECT 7, a.账户ID, a.账户名称, 0 FROM p LEFT JOIN 账户 a ON a.账户ID = p.付款账户
    UNION ALL SELECT 8, a.账户ID, a.账户名称, 0 FROM p LEFT JOIN 账户 a ON a.账户ID = p.收款账户)
SELECT coalesce(基本信息ID, 0) AS 基本信息ID, coalesce(名称, '') AS 名称, coalesce(inTray, 0) AS inTray
FROM slot ORDER BY 序号;

-- Call 114
-- Serial numbers already taken (BillSubmitter.buildSerialRequests): ("goodsId,serial;…" with ':'
-- between the serials of one line, 1 out / 2 in, 20, 0, uid) -> 商品编码, 商品名称, 序列号 of each
-- serial of the request that cannot move that way: out, one not in stock; in, one in stock (in 序列号,
-- as posting keeps it, and not taken out); no rows when all are free.
WITH RECURSIVE p (串, 方向, 页大小, 页码, UserID) AS (SELECT ?, ?, ?, ?, ?),
     item (项, 余) AS (SELECT '', p.串 || ';' FROM p
                       UNION ALL SELECT substr(余, 1, instr(余, ';') - 1), substr(余, instr(余, ';') + 1) FROM item WHERE 余 <> ''),
     line (商品ID, 余) AS (SELECT CAST(substr(项, 1, instr(项, ',') - 1) AS INTEGER), substr(项, instr(项, ',') + 1) || ':'
                           FROM item WHERE instr(项, ',') > 0),
     serial (商品ID, 序列号, 余) AS (SELECT 商品ID, '', 余 FROM line
                       UNION ALL SELECT 商品ID, substr(余, 1, instr(余, ':') - 1), substr(余, instr(余, ':') + 1) FROM serial WHERE 余 <> '')
SELECT DISTINCT g.商品编码, g.商品名称, s.序列号
FROM serial s JOIN 商品 g ON g.商品ID = s.商品ID, p
WHERE s.序列号 <> '' AND (p.方向 = 2) = EXISTS (
    SELECT 1 FROM 序列号 n WHERE n.序列号 = s.序列号 AND n.商品ID = s.商品ID AND n.出库单据ID IS NULL);

-- Call 94
-- Price of one bill line (BillEditPresenter.buildSaveRequest, BillItemPresenter, the goods
-- picker): 22 values, read here: 0 orderTypeId, 1 goodsId, 3 unitId, 4 storeId (the others —
-- partner, staff, price type, dates, batch, gift … — pick nothing in this stand-in). -> one row:
-- 单价 (purchase types 0/3/5: 最近进价, else 最近售价, else 零售价), 折扣 100, 税率 0, 特价 '',
-- 成本单价 (stock cost of the store per base unit, as the line's 成本价 is read:
-- [成本价]*[数量]*[换算率]), 取价类型 (where the price came from), 序列号 ''.
WITH p (类型, 商品ID, 参数2, 单位ID, 仓库ID, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21)
    AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT CASE WHEN p.类型 IN (0, 3, 5) THEN u.最近进价 WHEN u.最近售价 > 0 THEN u.最近售价 ELSE u.零售价 END AS 单价,
       100 AS 折扣, 0 AS 税率, '' AS 特价,
       round(coalesce((SELECT k.成本价 FROM 库存 k WHERE k.商品ID = p.商品ID AND k.仓库ID = p.仓库ID ORDER BY k.批号 LIMIT 1),
                      (SELECT avg(k.成本价) FROM 库存 k WHERE k.商品ID = p.商品ID), 0), 4) AS 成本单价,
       CASE WHEN p.类型 IN (0, 3, 5) THEN '最近进价' WHEN u.最近售价 > 0 THEN '最近售价' ELSE '零售价' END AS 取价类型,
       '' AS 序列号
FROM p JOIN 商品单位 u ON u.商品ID = p.商品ID AND u.单位ID = p.单位ID;
