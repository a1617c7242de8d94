-- Calls of the "stock2" area (stub.Stock2Api: the stocktaking capture, Bill2.api Call "PDCJ").

-- Call PDCJ-unit
-- The base unit of a goods (a capture line is counted in it): goods id -> 单位ID.
SELECT u.单位ID FROM 商品单位 u WHERE u.商品ID = ? ORDER BY u.基本单位 DESC, u.换算率 LIMIT 1;
