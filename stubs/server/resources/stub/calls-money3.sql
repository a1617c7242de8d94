-- Calls of area "money3": the save/post of a money bill (Bill2.api, Call "QL": OrderSubmitForm /
-- BillValidator). stub.MoneyApi reads the request into 提交资金单 / 提交科目 / 提交付款 with
-- "QL-bill", "QL-line", "QL-pay", then runs "QL-save", all under one lock of the server.

-- Call QL-bill
-- The master of a QL request (M_Data by position, MoneyApi.MASTER).
DELETE FROM 提交资金单;
DELETE FROM 提交科目;
DELETE FROM 提交付款;
INSERT INTO 提交资金单 (单据ID, 单据类型ID, 单据日期, 单据时间, 单据编号, 往来单位ID, 结算单位ID, 职员ID, 摘要, 部门ID,
                        附加说明, 制单人ID, 整单优惠, UUID, 过账)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- Call QL-line
-- One line of D_Data1: (行号, ListID, account or subject id, amount, note).
INSERT INTO 提交科目 (行号, ListID, 科目ID, 金额, 备注) VALUES (?, ?, ?, ?, ?);

-- Call QL-pay
-- One paying account of D_Data2: (ListID, 账户ID, 支付金额).
INSERT INTO 提交付款 (ListID, 账户ID, 金额) VALUES (?, ?, ?);

-- Call QL-save
-- Stores the request: the bill's amount is the sum of its lines. The money paid or received: for
-- 收款单 / 付款单 the lines themselves (accounts); for 现金费用单, 一般费用单 and 转款单 the paying
-- accounts pay what they carry (a paying account sent without an amount pays the whole), and what
-- a 一般费用单 leaves unpaid is owed to the partner. A new bill (单据ID 0) gets a row and, when its
-- number is empty or taken, a new number; a draft saved again is rewritten. Posting (过账 = 1)
-- moves the accounts and the partner's (or its settlement unit's) balance.
UPDATE 提交资金单 SET 金额 = coalesce((SELECT sum(金额) FROM 提交科目 WHERE ListID >= 0), 0);
UPDATE 提交付款 SET 金额 = (SELECT 金额 FROM 提交资金单)
WHERE (SELECT 单据类型ID FROM 提交资金单) IN (102, 103, 105)
  AND (SELECT coalesce(sum(金额), 0) FROM 提交付款 WHERE ListID >= 0) = 0
  AND rowid = (SELECT min(rowid) FROM 提交付款 WHERE ListID >= 0 AND 账户ID > 0);
DELETE FROM 提交付款 WHERE ListID < 0 OR 账户ID <= 0 OR 金额 = 0;
UPDATE 提交资金单 SET 收付款金额 = CASE WHEN 单据类型ID IN (100, 101) THEN 金额
                                        ELSE coalesce((SELECT sum(金额) FROM 提交付款), 0) END;
UPDATE 提交资金单 SET 结果 = '单据不存在或已过账，不能再次保存'
WHERE 单据ID > 0 AND NOT EXISTS (SELECT 1 FROM 单据 b WHERE b.单据ID = 提交资金单.单据ID
                                 AND b.单据类型ID = 提交资金单.单据类型ID AND b.单据状态 = '草稿');
UPDATE 提交资金单 SET 结果 = '单据没有科目明细' WHERE 结果 = '' AND NOT EXISTS (SELECT 1 FROM 提交科目 WHERE ListID >= 0);
UPDATE 提交资金单 SET 结果 = '请录入付款账户信息' WHERE 结果 = '' AND 单据类型ID IN (102, 105) AND NOT EXISTS (SELECT 1 FROM 提交付款);
UPDATE 提交资金单 SET 单据编号 = (
    SELECT k.前缀 || printf('%04d', coalesce((SELECT max(CAST(substr(b.单据编号, length(k.前缀) + 1) AS INTEGER))
                                              FROM 单据 b WHERE b.单据类型ID = s.单据类型ID AND b.单据编号 LIKE k.前缀 || '%'), 0) + 1)
    FROM 提交资金单 s, (SELECT coalesce(t.编号前缀, 'DJ') || '-' || replace(s2.单据日期, '-', '') || '-' AS 前缀
                        FROM 提交资金单 s2 LEFT JOIN 单据类型 t ON t.单据类型ID = s2.单据类型ID) k)
WHERE 结果 = '' AND (单据编号 = '' OR EXISTS (SELECT 1 FROM 单据 b WHERE b.单据编号 = 提交资金单.单据编号 AND b.单据ID <> 提交资金单.单据ID));
INSERT INTO 单据 (单据类型ID, 单据编号, 单据日期, 单据时间, 往来单位ID, 结算单位ID, 职员ID, 部门ID, 金额, 整单优惠,
                  收付款金额, 单据状态, 摘要, 附加说明, 制单人ID, UUID)
SELECT 单据类型ID, 单据编号, 单据日期, 单据时间, nullif(往来单位ID, 0), nullif(结算单位ID, 0), nullif(职员ID, 0),
       nullif(部门ID, 0), 金额, 整单优惠, 收付款金额, CASE 过账 WHEN 1 THEN '已过账' ELSE '草稿' END, 摘要, 附加说明, 制单人ID, UUID
FROM 提交资金单 WHERE 结果 = '' AND 单据ID <= 0;
UPDATE 提交资金单 SET 单据ID = last_insert_rowid() WHERE 结果 = '' AND 单据ID <= 0;
UPDATE 单据 SET (单据编号, 单据日期, 单据时间, 往来单位ID, 结算单位ID, 职员ID, 部门ID, 金额, 整单优惠, 收付款金额, 单据状态,
                 摘要, 附加说明, UUID) =
    (SELECT 单据编号, 单据日期, 单据时间, nullif(往来单位ID, 0), nullif(结算单位ID, 0), nullif(职员ID, 0), nullif(部门ID, 0),
            金额, 整单优惠, 收付款金额, CASE 过账 WHEN 1 THEN '已过账' ELSE '草稿' END, 摘要, 附加说明, UUID FROM 提交资金单)
WHERE 单据ID = (SELECT 单据ID FROM 提交资金单 WHERE 结果 = '');
DELETE FROM 单据科目 WHERE 单据ID = (SELECT 单据ID FROM 提交资金单 WHERE 结果 = '');
DELETE FROM 单据收付款 WHERE 单据ID = (SELECT 单据ID FROM 提交资金单 WHERE 结果 = '');
INSERT INTO 单据科目 (单据ID, 行号, 科目ID, 金额, 备注)
SELECT s.单据ID, l.行号, l.科目ID, l.金额, l.备注
FROM 提交科目 l, 提交资金单 s WHERE s.结果 = '' AND l.ListID >= 0 ORDER BY l.行号;
INSERT INTO 单据收付款 (单据ID, 账户ID, 金额, 收付类型)
SELECT s.单据ID, m.账户ID, sum(m.金额), CASE WHEN s.单据类型ID = 101 THEN '收款' ELSE '付款' END
FROM (SELECT 科目ID AS 账户ID, 金额 FROM 提交科目 WHERE ListID >= 0 AND (SELECT 单据类型ID FROM 提交资金单) IN (100, 101)
      UNION ALL SELECT 账户ID, 金额 FROM 提交付款) m, 提交资金单 s
WHERE s.结果 = '' GROUP BY s.单据ID, m.账户ID;
UPDATE 账户 SET 余额 = 账户.余额 + m.变动
FROM (SELECT 账户ID, sum(变动) AS 变动
      FROM (SELECT l.科目ID AS 账户ID, CASE s.单据类型ID WHEN 100 THEN -1 ELSE 1 END * l.金额 AS 变动
            FROM 提交科目 l, 提交资金单 s WHERE l.ListID >= 0 AND s.单据类型ID IN (100, 101, 105)
            UNION ALL SELECT 账户ID, -金额 FROM 提交付款)
      GROUP BY 账户ID) m, 提交资金单 s
WHERE 账户.账户ID = m.账户ID AND s.结果 = '' AND s.过账 = 1;
UPDATE 往来单位 SET
    应收余额 = 应收余额 - (SELECT CASE s.单据类型ID WHEN 101 THEN s.金额 + s.整单优惠 ELSE 0 END FROM 提交资金单 s),
    应付余额 = 应付余额 - (SELECT CASE s.单据类型ID WHEN 100 THEN s.金额 + s.整单优惠
                                                    WHEN 103 THEN s.收付款金额 - s.金额 ELSE 0 END FROM 提交资金单 s)
WHERE 往来单位ID = (SELECT coalesce(nullif(s.结算单位ID, 0), s.往来单位ID) FROM 提交资金单 s
                    WHERE s.结果 = '' AND s.过账 = 1 AND s.单据类型ID IN (100, 101, 103));
SELECT CASE WHEN 结果 = '' THEN 单据ID ELSE 0 END AS BillID,
       CASE WHEN 结果 <> '' THEN 结果 WHEN 过账 = 1 THEN '单据过账成功' ELSE '草稿保存成功' END AS Result,
       单据编号
FROM 提交资金单;
