/*
 * Wizard type strings; WizardsManager uses a wizard type as the key for its stored viewed flag.
 */
package p4t.smdg.modules.wizard;

public class WizardType
{
    public static final String LEVEL2 = "level2_wizard";
    public static final String LEVEL3 = "level3_wizard";
    public static final String PAYMENTS = "payments_wizard";
}
