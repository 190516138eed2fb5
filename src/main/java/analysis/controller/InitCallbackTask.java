/*
 * Posted by setUserId one second later; calls doSomethingAfterInit when the controller holds a
 * callback.
 */
package analysis.controller;

class InitCallbackTask implements Runnable {
    final AnalysisController controller;

    InitCallbackTask(AnalysisController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.callback != null) {
            controller.callback.doSomethingAfterInit();
        }
    }
}
