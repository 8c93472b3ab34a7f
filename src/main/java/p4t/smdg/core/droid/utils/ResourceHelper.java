/*
 * Holds fixed view IDs numbered 9000001 to 9000005 and picks a random ID from 9000100 to 9000999
 * that no view in the given hierarchy uses yet.
 */
package p4t.smdg.core.droid.utils;

import android.view.View;

import java.util.Random;

/*****************************************************************
 * Хелпер по поиску ID ресурсов в View
 *
 *****************************************************************/


public class ResourceHelper {

    public static int BASE_RAND_ID = 9000100;
    public static int TEMP_ID = 9000001;
    public static int GLOBAL_LAYER_ID = 9000002;
    public static int WIZARD_LAYER_ID =9000003;
    public static int LEVEL1_ANIM_LAYOUT_ID =9000004;
    public static int PROFILE_LAYOUT_ID = 9000005;

    /**
     * Генерирует ID без пересечения с реальными
     */
    public static int getRandomId(View mainView) {
        // Starting at -1 forces at least one draw; draws repeat until findViewById finds no match,
        // e.g. nextInt giving 37 yields 9000137.
        int rand_id = -1;
        while (mainView.findViewById(rand_id) != null || rand_id <= 0)
            rand_id = BASE_RAND_ID + new Random().nextInt(900);
        return rand_id;
    }

}
