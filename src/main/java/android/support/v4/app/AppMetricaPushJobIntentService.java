/*
 * Guards a JobIntentService against exceptions while fetching or finishing queued work:
 * dequeueWork turns any failure into null, and each item it returns is wrapped so completing it
 * cannot throw.
 */
package android.support.v4.app;

import android.content.Intent;

public abstract class AppMetricaPushJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        // Stays null if the superclass call throws, so that failure looks like an empty queue.
        GenericWorkItem workItem = null;
        try {
            workItem = super.dequeueWork();
        } catch (Exception ignored) {
        }
        // Null is returned unwrapped, meaning no work remains.
        return workItem != null ? new SafeWorkItem(workItem) : workItem;
    }

    // Delegates to the wrapped work item, ignoring exceptions thrown on completion.
    class SafeWorkItem implements JobIntentService.GenericWorkItem {

        private final GenericWorkItem workItem;

        SafeWorkItem(GenericWorkItem workItem) {
            this.workItem = workItem;
        }

        @Override
        public Intent getIntent() {
            // Unlike complete(), exceptions from the wrapped item propagate here.
            return workItem.getIntent();
        }

        @Override
        public void complete() {
            try {
                workItem.complete();
            } catch (Exception ignored) {
            }
        }
    }
}
