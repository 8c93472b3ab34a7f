/*
 * Declares no members, so implementing it adds no methods.
 */
package p4t.smdg.core.framework.money.purchases;

public interface ISingleton {
}
