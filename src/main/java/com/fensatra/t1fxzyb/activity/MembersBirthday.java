package com.fensatra.t1fxzyb.activity;

/**
 * Warning tile 过生日会员查询 (members with birthdays), mapped by AppUtils.getActivityClasses(). Call 8 sits among the warning
 * calls 1/2 (stock limits), 5/6 (order warnings) and 9 (negative stock).
 */
public class MembersBirthday extends WarningList {

    @Override
    protected int callNo() {
        return 8;
    }
}
