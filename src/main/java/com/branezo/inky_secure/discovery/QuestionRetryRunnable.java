/*
 * Reruns showQuestionDialog when posted, after the 5000 ms delay set when a trust question dialog
 * was dismissed.
 */
package com.branezo.inky_secure.discovery;

class QuestionRetryRunnable
implements Runnable {
    final AddEmailAccountPage page;

    QuestionRetryRunnable(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void run() {
        this.page.showQuestionDialog();
    }
}
