/*
 * Names the three server methods that read, set and delete pairs under proj.top100.
 */
package p4t.smdg.core.framework.constants;

public class Top100ServerRequests {

    public final static String GET_PAIRS = "proj.top100.getPairs";
    public final static String SET_PAIR = "proj.top100.setPair";
    public final static String DELETE_PAIR = "proj.top100.delPair";
}
