package com.jaltevik;

import androidx.work.WorkerParameters;

/**
 * Fields are read only when run executes, so reassigning them before then changes which work is
 * started.
 */
public class StartWorkRunnable implements Runnable {
    public WorkController processor;
    public WorkToken token;
    public WorkerParameters.RuntimeExtras runtimeExtras;


    public StartWorkRunnable(WorkController processor, WorkToken token , WorkerParameters.RuntimeExtras runtimeExtras) {
        this.processor = processor;
        this.token = token;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        // Hands the token and the extras over to the controller's processor to start the work.
        processor.getProcessor().startWork(token, runtimeExtras);
    }
}
