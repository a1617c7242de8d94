-- Tables of area "money" (bill pickers, money and branch bills).

CREATE TABLE 费用科目 (             -- Call 126: the expense subjects of the fee bills (102, 103)
    科目ID    INTEGER PRIMARY KEY,
    科目编码  TEXT NOT NULL,
    科目名称  TEXT NOT NULL,
    停用      INTEGER NOT NULL DEFAULT 0
);
