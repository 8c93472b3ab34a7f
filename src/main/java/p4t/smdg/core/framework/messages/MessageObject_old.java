/*
 * Plain holder for a message text, time, numeric type and a flag named me.
 */
package p4t.smdg.core.framework.messages;

public class MessageObject_old {
    public String msg = "";
    public long ts = 0;
    public int type = 0;
    public boolean me = false;

    public MessageObject_old() {
    }
}
