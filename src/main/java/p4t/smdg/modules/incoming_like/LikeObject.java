/*
 * Holds one like: the user id, timestamp and type, plus the row id of its stored copy.
 */
package p4t.smdg.modules.incoming_like;

public class LikeObject
{
    /**
     * Stays 0 until a row id is assigned; LikeManager treats 0 as "not yet written".
     */
    public long _id;
    public String mUserId;
    public long mDate;
    public int mType;

    public LikeObject(String pUserId, long pDate, int pType)
    {
        mUserId = pUserId;
        mDate = pDate;
        mType = pType;
    }

    public LikeObject(long pId, String pUserId, long pDate, int pType)
    {
        _id = pId;
        mUserId = pUserId;
        mDate = pDate;
        mType = pType;
    }
}
