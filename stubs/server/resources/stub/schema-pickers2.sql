-- Tables and columns of the bill pickers of area "pickers2" (import from source orders, history
-- batch lines, sales history, member-card points).

-- Points of a member card (Call 303): 积分类型 1 = the card earns points, 积分金额 = the amount
-- (in the bill's money) that earns one point.
ALTER TABLE 会员卡 ADD COLUMN 积分类型 INTEGER NOT NULL DEFAULT 1;
ALTER TABLE 会员卡 ADD COLUMN 积分金额 NUMERIC NOT NULL DEFAULT 1;
