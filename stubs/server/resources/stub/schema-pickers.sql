-- Tables of the "pickers" area of the ERP server stand-in; loaded after schema.sql (see parts.txt).

-- Further delivery addresses of a partner (往来单位ID) or of a member card (卡ID) (Call 107).
CREATE TABLE 送货地址 (
    地址ID      INTEGER PRIMARY KEY,
    往来单位ID  INTEGER REFERENCES 往来单位 (往来单位ID),
    卡ID        INTEGER REFERENCES 会员卡 (卡ID),
    地址        TEXT NOT NULL,
    联系人      TEXT NOT NULL DEFAULT '',
    手机        TEXT NOT NULL DEFAULT '',
    联系电话    TEXT NOT NULL DEFAULT ''
);

-- Whether a goods is managed by batch and shelf life (批号及保质期管理, Call 60): its batch is picked in a bill.
ALTER TABLE 商品 ADD COLUMN 批号及保质期管理 INTEGER NOT NULL DEFAULT 0;
