/*
 * Callback that receives a request's result as varargs when the answer arrives.
 */
package p4t.smdg.core.framework.server.sf;

public  interface Responder {
    public void onResult(Object... evt);
}
