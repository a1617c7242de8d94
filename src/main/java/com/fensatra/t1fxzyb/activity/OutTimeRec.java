package com.fensatra.t1fxzyb.activity;

/**
 * Warning tile 超期应收款 (overdue receivables), mapped by AppUtils.getActivityClasses(). Call 4 sits among the warning
 * calls 1/2 (stock limits), 5/6 (order warnings) and 9 (negative stock).
 */
public class OutTimeRec extends WarningList {

    @Override
    protected int callNo() {
        return 4;
    }
}
