/*
 * When run, passes the fragment's draft UUID to its action listener, reached through the receiver
 * that posted this task.
 */
package com.branezo.inky_secure.msg;

class DelayedRefreshTask implements Runnable {

    final DelayedRefreshReceiver owner;

    DelayedRefreshTask(DelayedRefreshReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Both values are read when the task runs, not when it was posted.
        owner.owner.actionListener.onFolderSelected(owner.owner.draftUuid);
    }
}
