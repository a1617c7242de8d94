-- Calls of the bill pickers and the money / branch bills (area "money"). Same rules as calls.sql:
-- the app's positional parameters bind in order to the ?; a first CTE p(…) takes each once.
-- Parameters and columns: /work/shared/ref/server.md §2.4, §2.6, checked against the callers
-- (CustomerManage, EDchoiceActivility, AccountChoose, BranchGroupChoice, BasePresenterImpl).
-- Pages: page 0 and 1 are both the first page (the pickers start at 1, the bill's look-ups at 0).

-- Call 61
-- Partners (CustomerManage list; BasePresenterImpl one partner by id): (keyword, 0, mode, category,
-- partner type, uid, pageSize, page, include stopped, partner id). The keyword matches name, code
-- or mnemonic; partner type 1 keeps customers (类型 0, 2), 2 suppliers (类型 1, 2), other values
-- (0, and the bills' 3 / 4) every partner; partner id 0 = all, a partner id > 0 answers that partner
-- whatever the partner type. The balances come from the partner and from its settlement unit (结算_…).
WITH p (搜索, 偏移, 模式, 分类, 类型, UserID, 页大小, 页码, 含停用, 往来单位ID) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT c.往来单位ID, c.往来单位编码, c.名称, c.速记码, c.类型, c.联系人, c.手机, c.联系电话,
       c.地址, c.地址 AS 联系人地址, coalesce(c.结算单位ID, c.往来单位ID) AS 结算单位ID,
       coalesce(s.名称, c.名称) AS 结算单位名称,
       0 AS 此前预收, c.应收余额 AS 此前应收, 0 AS 此前预付, c.应付余额 AS 此前应付,
       0 AS 结算_此前预收, coalesce(s.应收余额, c.应收余额) AS 结算_此前应收,
       0 AS 结算_此前预付, coalesce(s.应付余额, c.应付余额) AS 结算_此前应付,
       0 AS 是否使用账期, '' AS 账期开始日期, '' AS 结算日期, 0 AS 应收应付款期限JS, c.停用
FROM 往来单位 c LEFT JOIN 往来单位 s ON s.往来单位ID = c.结算单位ID, p
WHERE (p.往来单位ID = 0 OR c.往来单位ID = p.往来单位ID)
  AND (p.含停用 = 1 OR c.停用 = 0)
  AND (p.往来单位ID > 0 OR p.类型 NOT IN (1, 2) OR c.类型 IN (p.类型 - 1, 2))
  AND (coalesce(p.搜索, '') = '' OR c.名称 LIKE '%' || p.搜索 || '%' OR c.往来单位编码 LIKE '%' || p.搜索 || '%'
       OR c.速记码 LIKE '%' || p.搜索 || '%')
ORDER BY c.往来单位编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 62
-- Warehouses (EDchoiceActivility callno 62): (keyword, 0, parent, 1, uid, pageSize, page,
-- include stopped, orderTypeId, in/out, userAuth). The picker shows cols[0] as code and cols[1]
-- as name; the bill reads 仓库ID and 名称. Warehouses have no parent here (parent 0 = all).
WITH p (搜索, 偏移, 上级, 分页, UserID, 页大小, 页码, 含停用, 类型, 出入, 授权) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT w.仓库编码, w.名称, w.仓库ID, w.货位管理, w.机构ID
FROM 仓库 w, p
WHERE (p.含停用 = 1 OR w.停用 = 0)
  AND (coalesce(p.搜索, '') = '' OR w.名称 LIKE '%' || p.搜索 || '%' OR w.仓库编码 LIKE '%' || p.搜索 || '%')
ORDER BY w.仓库编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 63
-- Staff (EDchoiceActivility callno 63): (keyword, 0, parent, 1, uid, pageSize, page, has
-- permission, include stopped). cols[0] code, cols[1] name; the bill reads 职员ID and 职员信息.
WITH p (搜索, 偏移, 上级, 分页, UserID, 页大小, 页码, 权限, 含停用) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?)
SELECT e.职员编码, e.职员名称, e.职员ID, e.职员名称 AS 职员信息, e.部门ID, coalesce(d.部门名称, '') AS 部门名称, e.手机
FROM 职员 e LEFT JOIN 部门 d ON d.部门ID = e.部门ID, p
WHERE (p.含停用 = 1 OR e.停用 = 0)
  AND (coalesce(p.搜索, '') = '' OR e.职员名称 LIKE '%' || p.搜索 || '%' OR e.职员编码 LIKE '%' || p.搜索 || '%')
ORDER BY e.职员编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 64
-- Departments (EDchoiceActivility callno 64): (keyword, parent, mode, 1, uid, pageSize, page,
-- include stopped); mode 2 = the children of parent (the drawer), else the list under parent
-- (0 = all). cols[0] is the id (s_ID); the picker shows cols[1], cols[2], cols[4]; the bill reads
-- s_ID and 部门名称.
WITH p (搜索, 上级, 模式, 分页, UserID, 页大小, 页码, 含停用) AS (SELECT ?, ?, ?, ?, ?, ?, ?, ?)
SELECT d.部门ID AS s_ID, d.部门编码, d.部门名称, d.父级ID, coalesce(u.部门名称 || '/', '') || d.部门名称 AS 部门全称
FROM 部门 d LEFT JOIN 部门 u ON u.部门ID = d.父级ID, p
WHERE (p.含停用 = 1 OR d.停用 = 0)
  AND (CASE WHEN p.模式 = 2 OR p.上级 <> 0 THEN d.父级ID = p.上级 ELSE 1 END)
  AND (coalesce(p.搜索, '') = '' OR d.部门名称 LIKE '%' || p.搜索 || '%' OR d.部门编码 LIKE '%' || p.搜索 || '%')
ORDER BY d.部门编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 98
-- Auditors of a bill type (EDchoiceActivility callno 98): (pageSize, page, orderTypeId, uid):
-- the staff of the operators allowed to post (过账) that bill type. Shown cols[1], cols[2]; the
-- bill reads 职员ID and 职员名称.
WITH p (页大小, 页码, 类型, UserID) AS (SELECT ?, ?, ?, ?)
SELECT DISTINCT e.职员ID, e.职员编码, e.职员名称
FROM p
JOIN 单据类型配置 c ON c.单据类型ID = p.类型 AND c.权限项 = '过账' AND c.权限 = 1
JOIN 操作员 u ON u.UserID = c.UserID AND u.停用 = 0
JOIN 职员 e ON e.职员ID = u.职员ID
ORDER BY e.职员编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);

-- Call 75
-- Payment / receipt accounts (AccountChoose; BillPresenter2 after a partner; BillItemPresenter):
-- (orderTypeId, payOrIn 1 = paying out, partner or bill id, uid). cols[2] is the name the picker's
-- messages use. The current accounts always; the partner accounts only for a partner: 56 预收账款
-- when money comes in (payOrIn 0), 57 预付账款 when it goes out (1). 金额 is the account's balance.
WITH p (类型, 收付, 往来单位ID, UserID) AS (SELECT ?, ?, ?, ?)
SELECT a.账户ID, a.账户编码, a.账户名称, a.余额 AS 金额, a.允许多账户支付, a.账户类型
FROM 账户 a, p
WHERE a.停用 = 0
  AND (a.账户ID NOT IN (56, 57) OR (p.往来单位ID > 0 AND a.账户ID = CASE p.收付 WHEN 1 THEN 57 ELSE 56 END))
ORDER BY a.账户编码;

-- Call 126
-- Expense subjects (AccountChoose of the fee bills 102 / 103): (pageSize, page, -1, uid); the
-- columns of Call 75, so the picker and the bill read them alike.
WITH p (页大小, 页码, 上级, UserID) AS (SELECT ?, ?, ?, ?)
SELECT s.科目ID AS 账户ID, s.科目编码 AS 账户编码, s.科目名称 AS 账户名称, 0 AS 金额, 0 AS 允许多账户支付
FROM 费用科目 s, p
WHERE s.停用 = 0
ORDER BY s.科目编码
LIMIT (SELECT 页大小 FROM p) OFFSET (SELECT (max(页码, 1) - 1) * 页大小 FROM p);
