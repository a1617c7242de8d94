/*
 * Stand-in for the Aliyun mobile push SDK's entry point (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory),
 * which no package registry serves. Only getCloudPushService(), which the app calls; it returns one
 * in-process CloudPushService (see that file).
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.UUID;

public class PushServiceFactory {
    private static final CloudPushService service = new LocalPushService();

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService {
        private final String deviceId = UUID.randomUUID().toString().replace("-", "");
        private final String utDeviceId = UUID.randomUUID().toString().replace("-", "");

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public String getUTDeviceId() {
            return utDeviceId;
        }

        @Override
        public void clickMessage(CPushMessage message) {
            Log.i("CloudPushService", "clicked " + (message == null ? null : message.getMessageId()));
        }

        @Override
        public void dismissMessage(CPushMessage message) {
            Log.i("CloudPushService", "dismissed " + (message == null ? null : message.getMessageId()));
        }
    }
}
