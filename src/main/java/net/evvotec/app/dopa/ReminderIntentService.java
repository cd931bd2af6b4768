/*
 * Refreshes reminder notifications as background work. enqueueWork queues the intent under the
 * fixed job id 6212, and onHandleWork ignores the intent's contents and calls ReminderUtils with
 * the application context.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import net.evvotec.util.ReminderUtils;

/**
 * A {@link JobIntentService} subclass that refreshes the notifications
 * of reminder programs.
 */
public class ReminderIntentService extends JobIntentService {

	private static final int JOB_ID = 6212;

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Context context = getApplicationContext();
		ReminderUtils.checkRefreshNotifyOfReminderPrograms(context);
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, ReminderIntentService.class, JOB_ID, work);
	}
}
