package com.fensatra.t1fxzyb.activity;

/**
 * Warning tile 超期应付款 (overdue payables), mapped by AppUtils.getActivityClasses(). Call 3 sits among the warning
 * calls 1/2 (stock limits), 5/6 (order warnings) and 9 (negative stock).
 */
public class OutTimePay extends WarningList {

    @Override
    protected int callNo() {
        return 3;
    }
}
