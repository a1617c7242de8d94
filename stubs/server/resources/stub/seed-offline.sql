-- Offline download (area "offline"): the price field captions of Call 179.
INSERT INTO 价格字段 (序号, FieldName, FieldCaption) VALUES
    (1, '零售价', '零售价'),
    (2, '会员价', '会员价'),
    (3, '预设售价1', '预设售价1'),
    (4, '预设售价2', '预设售价2'),
    (5, '预设售价3', '预设售价3'),
    (6, '最近售价', '最近售价'),
    (7, '最低售价', '最低售价');
