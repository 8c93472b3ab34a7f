package p4t.smdg.core.framework.platformproxy;

/**
 * Holds one request parameter; PPServerInterface uses pn as its name and pv as its value.
 */
public class PPObject {

    public String pn;
    public String pv;

    public PPObject() {

    }

}
