/* Stand-in for Huawei HMS tasks' Task, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hmf.tasks;

public interface Task<T> {
    interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    interface OnFailureListener {
        void onFailure(Exception e);
    }

    Task<T> addOnSuccessListener(OnSuccessListener<T> listener);

    Task<T> addOnFailureListener(OnFailureListener listener);
}
