/*
 * Holds two static executors, a BackgroundExecutor and a UiThreadExecutor, each created once when
 * the class loads.
 */
package com.jaltevik;

import java.util.concurrent.Executor;

public final class ExecutorHolder
{
	public static final Executor backgroundExecutor = new BackgroundExecutor();
	public static final Executor uiExecutor = new UiThreadExecutor();
}
