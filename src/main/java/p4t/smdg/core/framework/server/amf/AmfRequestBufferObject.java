/*
 * Holds one queued request, an AmfRequestTask and its arguments, which call() passes to the task's
 * execute when AmfInterface dequeues it.
 */
package p4t.smdg.core.framework.server.amf;

public class AmfRequestBufferObject {

    public int mTestID = 0;

    private Object[] args;

    private AmfRequestTask task;

    protected AmfRequestBufferObject(AmfRequestTask task, Object... args) {
        this.task = task;
        this.args = args;
    }

    protected void call() {
        task.execute(args);
    }
}
