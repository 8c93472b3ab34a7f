// Stand-in for the Google Play in-app billing helper's IabResult, which is not in this code.
// Part of the billing stand-in that answers unpaid (see IabHelper).
package p4t.smdg.billing;

public class IabResult {
    private final int mResponse;

    IabResult(int pResponse) {
        mResponse = pResponse;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: response " + mResponse;
    }
}
