// Stand-in for the Google Play in-app billing helper's Purchase, which is not in this code.
// Part of the billing stand-in that answers unpaid: it never reports a purchase, so no Purchase
// is ever created.
package p4t.smdg.billing;

public class Purchase {
    private Purchase() {
    }

    public String getSku() {
        return null;
    }

    public String getDeveloperPayload() {
        return null;
    }

    public String getOriginalJson() {
        return null;
    }
}
