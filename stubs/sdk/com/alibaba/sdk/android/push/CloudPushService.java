/*
 * Stand-in for the Aliyun mobile push SDK's service (com.alibaba.sdk.android.push.CloudPushService),
 * which no package registry serves. Only the members the app calls: getDeviceId, getUTDeviceId,
 * clickMessage and dismissMessage. There is no push channel: the ids are made once per process,
 * and clicked/dismissed messages are logged instead of being reported
 * to Aliyun.
 */
package com.alibaba.sdk.android.push;

import com.alibaba.sdk.android.push.notification.CPushMessage;

public interface CloudPushService {
    String getDeviceId();

    String getUTDeviceId();

    void clickMessage(CPushMessage message);

    void dismissMessage(CPushMessage message);
}
