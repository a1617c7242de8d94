-- Printing (issue 16): the print-related Calls. Parameters and columns: server.md §2.9.

-- Call 11
-- Partner balance (OrdersDetail.fetchAccumulatedAmount, the bill presenters): (partnerId, uid)
-- -> 应收余额, 应付余额 of the partner.
WITH p (往来单位ID, UserID) AS (SELECT ?, ?)
SELECT w.应收余额, w.应付余额
FROM 往来单位 w, p
WHERE w.往来单位ID = p.往来单位ID;
