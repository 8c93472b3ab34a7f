/*
 * Exposes one static showAlert entry point whose body runs no statements.
 */
package p4t.smdg.core.droid.ui.managers;

public class AlertManager {

    public static void showAlert() {
    }
}
