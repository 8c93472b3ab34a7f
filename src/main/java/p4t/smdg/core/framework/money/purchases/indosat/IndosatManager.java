/*
 * Gives static entry points that start the transactor and create the purchase helper singleton.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

public class IndosatManager {
	public static void initTransactor(){
		IndosatTransactor.init();
	}

	public static void initHelper(){
		IndosatPurchaseHelper.getInstance();
	}
}
