-- Offline download (area "offline"): the price field captions of Call 179.
INSERT INTO 价格字段 (序号, FieldName, FieldCaption) VALUES
    (1, '零售价', '零售价'),
    (2, '会员价', '会员价'),
    (3, '预设售价1', '预设售价1'),
    (4, '预设售价2', '预设售价2'),
    (5, '预设售价3', '预设售价3'),
    (6, '最近售价', '最近售价'),
    (7, '最低售价', '最低售价');

-- An install package that is not signed as the app is (an empty ZIP archive): the
-- app must refuse to install it.
INSERT INTO 应用安装包 (包ID, 版本, 文件) VALUES
    (1, '16.4000.1', X'504B0506000000000000000000000000000000000000');
