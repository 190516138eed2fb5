/*
 * Runs refreshValues on the controller's handler thread with the stored init callback, discarding
 * anything it throws.
 */
package analysis.controller;

class FreshValuesTask implements Runnable {
    final AnalysisController controller;

    FreshValuesTask(AnalysisController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            controller.refreshValues(controller.callback);
        } catch (Throwable ignored) {
            // Swallow all failures
        }
    }
}
