-- Area "branch": the branch bills 150–159. The branch of a bill is
-- 单据.机构ID (schema-report.sql); a line imported from a source bill's line (List_ID of the WL
-- line) is linked here, so a source line's executed quantity is the sum of the lines linked to it.
CREATE TABLE 机构引单 (
    单据ID      INTEGER NOT NULL REFERENCES 单据 (单据ID),
    行号        INTEGER NOT NULL,
    源明细ID    INTEGER NOT NULL,
    PRIMARY KEY (单据ID, 行号)
);
