package p4t.smdg;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A partner build for a test class that names this shadow in its config: R.string.partner reads as
 * {@link #sPartner} ("1" M-Touche, "2" Indosat), every other resource as the build gives it.
 */
@Implements(Resources.class)
public class PartnerBuild extends ShadowResources {

    public static String sPartner = "0";

    @RealObject
    private Resources mResources;

    @Implementation
    protected String getString(int pId) {
        return pId == R.string.partner ? sPartner : reflector(Build.class, mResources).getString(pId);
    }

    @ForType(Resources.class)
    interface Build {
        @Direct
        String getString(int pId);
    }
}
