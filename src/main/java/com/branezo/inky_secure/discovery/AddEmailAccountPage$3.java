package com.branezo.inky_secure.discovery;

class AddEmailAccountPage$3
implements Runnable {
    final AddEmailAccountPage page;

    AddEmailAccountPage$3(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * Asks again about the server whose question dialog was dismissed.
     */
    public void run() {
        this.page.showQuestionDialog();
    }
}
