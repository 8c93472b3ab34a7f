/*
 * A self-rescheduling task: each run sends message code 1 through the given handler, then posts
 * itself again 400 ms later, repeating until stop removes it.
 */
package p4t.smdg.core.framework.server.api;

public class ApiRequestTimer implements Runnable {
    private ApiRequestHandler apiRequestHandler = null;

    protected ApiRequestTimer(ApiRequestHandler apiRequestHandler) {
        this.apiRequestHandler = apiRequestHandler;
    }

    @Override
    public void run() {
        postProc();
    }

    public void postProc() {
        apiRequestHandler.sendMessage(apiRequestHandler.obtainMessage(1));
        apiRequestHandler.postDelayed(this, 400L);
    }

    public void stop() {
        apiRequestHandler.removeCallbacks(this);
    }

}
