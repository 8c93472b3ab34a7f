/*
 * Empty marker interface; it declares no methods.
 */
package p4t.smdg.core.framework.server.api;

public interface IApiRequestTask {
}
