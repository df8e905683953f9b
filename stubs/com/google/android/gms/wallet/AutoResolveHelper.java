// Stand-in for the Google Pay API, which no registry here serves: hands the payment sheet's
// outcome to the activity's onActivityResult with the request code, as Play services does.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    public static final int RESULT_INTERNAL_ERROR = Activity.RESULT_FIRST_USER + 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    /**
     * Returns at once: the outcome reaches the activity later, on the main looper.
     */
    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        // Play services shows the payment sheet and reports its outcome through the activity's
        // result callback; this stub shows nothing and calls onActivityResult by reflection as
        // soon as the task completes.
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, done -> {
            Intent data = new Intent();
            int resultCode;
            if (done.isCanceled()) {
                resultCode = Activity.RESULT_CANCELED;
            } else if (done.isSuccessful()) {
                data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, done.getResult().toJson());
                resultCode = Activity.RESULT_OK;
            } else if (done.getException() instanceof ApiException) {
                data.putExtra(EXTRA_STATUS, ((ApiException) done.getException()).getStatus());
                resultCode = RESULT_ERROR;
            } else {
                resultCode = RESULT_INTERNAL_ERROR;
            }
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod(
                        "onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS);
    }
}
