/*
 * Two static methods with empty bodies; calling either has no effect.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

public class TestInfo {

    public static void testNotifOK() {

    }

    public static void testCloseNotif() {
    }

}
