/*
 * Completion callback for an HMS task with no result. It only logs whether turning push on
 * succeeded, including the exception message on failure, and changes no state of the provider it
 * holds.
 */
package com.netease.nimlib.mixpush.hw;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.netease.nimlib.log.NimLogger;

class TurnOnPushListener implements OnCompleteListener<Void> {
    final HWPushProvider provider;

    TurnOnPushListener(HWPushProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            NimLogger.info("turn on push Complete");
        } else {
            NimLogger.info("turn on push exception, msg=" + task.getException().getMessage());
        }
    }
}
