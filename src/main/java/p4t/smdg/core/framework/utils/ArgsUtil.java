package p4t.smdg.core.framework.utils;

import p4t.smdg.core.droid.utils.Out;

/**
 * Class used for arguments checking
 */

public class ArgsUtil {

    /**
     *
     * @param obj Opbject u want to check;
     * @return Return true only if obj is not null, not empty and obj[0] is not null
     */


    public static boolean  checkFirstElement(Object[] obj){
       // True only for a non-null, non-empty array whose first element is non-null.
       return (obj!=null && obj.length>0 && obj[0]!=null) ;
    }


    /**
     * return true if obj is not null, obj.length >= len and the first len elements are not null
     * @param obj array you want to check
     * @param len len you want to check
     */
    public static boolean  compareLenAndNotNull(Object[] obj,int len){
        // Stays false if obj is null or shorter than len; a non-null array with len 0 yields true.
        boolean tmpResult = false;
        if(obj!=null && obj.length>=len){

            tmpResult = true;
            // The first null among the first len elements ends the scan with false.
            for (int i = 0; i < len; i++) {
                 if (obj[i]!=null){
                     tmpResult = true;
                 }else {
                     tmpResult = false;
                     break;
                 }
            }
            Out._l("sm_cl :: ArgsUtil :: compareLenAndNotNull "+tmpResult );

            return tmpResult;

        }
        return tmpResult;
    }

}
