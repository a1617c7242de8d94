-- Rows of the "goods" area, loaded after seed.sql.

INSERT INTO 计量单位信息 (单位ID, 编码, 别名, 速记码, 备注) VALUES
    (1, 'P', '', 'p', ''), (2, 'X', '', 'x', ''), (3, 'H', '', 'h', ''), (4, 'T', '', 't', ''), (5, 'C', '', 'c', '');

-- 青岛啤酒 in 总仓 (480) is above its limit of 400; 农夫山泉 in 总仓 (960) and 伊利 in 门店仓 (48)
-- are below theirs (1000, 60); 青岛啤酒 in 门店仓 (60) is within 20..100.
INSERT INTO 库存限量 (商品ID, 仓库ID, 上限, 下限) VALUES
    (11, 1, 400, 100),
    (11, 2, 100, 20),
    (12, 1, 2000, 1000),
    (21, 2, 200, 60);

INSERT INTO 货位 (货位ID, 仓库ID, 货位编码, 货位名称, isTop) VALUES
    (1, 1, 'A01', 'A区01架', 1),
    (2, 1, 'A02', 'A区02架', 0),
    (3, 2, 'B01', '门店货架', 1);

INSERT INTO 往来单位账期 (往来单位ID, 账期天数) VALUES (1, 30), (2, 15), (3, 30), (4, 60);

-- Member cards: 张敏's birthday is today; 刘洋's card asks for a password (none stored here: the
-- app reads it TokenCodec-encoded, so a run that needs one stores it in that form).
INSERT INTO 会员卡 (卡ID, 卡号, 会员卡名称, 卡类型, 持卡人, 性别, 持卡人手机, 生日, 发卡日期, 有效日期, 往来单位ID, 通用折扣率, s_Syb, 是否使用密码, 密码, 储值余额, 有效积分, 累计消费金额, 部门ID) VALUES
    (1, 'VIP0001', '金卡', '储值卡', '张敏', '女', '13800000001', strftime('1990-%m-%d', 'now', 'localtime'), '2024-01-10', '2030-12-31', 1, 0.9, 1, 0, '', 500.00, 1280, 3260.50, 0),
    (2, 'VIP0002', '银卡', '积分卡', '刘洋', '男', '13800000002', '1985-06-18', '2024-03-02', '2030-12-31', 2, 0.95, 1, 1, '', 120.00, 300, 980.00, 0),
    (3, 'VIP0003', '普通卡', '积分卡', '王磊', '男', '13800000003', '1992-11-02', '2023-05-20', '2025-05-20', NULL, 1, 2, 0, '', 0, 20, 150.00, 2);

INSERT INTO 拍照类型 (照片类型ID, 照片类型) VALUES (1, '门头照'), (2, '陈列照');

INSERT INTO 价格序 (序号, 价格名) VALUES
    (0, '价格1'), (1, '价格2'), (2, '价格3'), (3, '价格4'), (4, '价格5'), (5, '零售价'), (6, '价格6'),
    (7, '价格7'), (8, '价格8'), (9, '价格9'), (10, '价格10'), (11, '最低售价'), (12, '会员价'),
    (13, '参考进价'), (14, '批发价'), (15, '最近进价'), (16, '最近售价');

-- The seed goods' unit prices under the app's price keys (预设售价N is 价格N).
INSERT INTO 商品单位价格 (商品ID, 单位ID, 价格名, 价格)
SELECT u.商品ID, u.单位ID, k.价格名,
       CASE k.价格名 WHEN '价格1' THEN u.预设售价1 WHEN '价格2' THEN u.预设售价2 WHEN '价格3' THEN u.预设售价3
            WHEN '零售价' THEN u.零售价 WHEN '最低售价' THEN u.最低售价 WHEN '会员价' THEN u.会员价
            WHEN '最近进价' THEN u.最近进价 WHEN '最近售价' THEN u.最近售价 ELSE 0 END
FROM 商品单位 u, 价格序 k;

-- Call 85: the photo and sign-in tiles (拍照管理 pzgl, 到店签到 ddqd), admin.
INSERT OR IGNORE INTO 模块权限 (UserID, QXCode, QXValue) VALUES (1, 'pzgl', 1), (1, 'ddqd', 1);
