/*
 * Pairs two long bounds, min and max, both set by the constructor.
 */
package p4t.smdg.core.framework.userinfo;

public class MinMaxDate
{

    public long min = 0;
    public long max = 0;

    public MinMaxDate(long minD, long maxD)
    {
        min = minD;
        max = maxD;
    }
}
