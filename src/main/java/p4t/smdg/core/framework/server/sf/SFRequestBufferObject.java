/*
 * Pairs a request with the responder awaiting its answer while the request waits in SFInterface's
 * send queue.
 */
package p4t.smdg.core.framework.server.sf;

public class SFRequestBufferObject {
	

	private SFTransObject requestObject = null;
	private Responder responder = null;
	
	protected SFRequestBufferObject(SFTransObject requestObject, Responder responder) {
		this.requestObject = requestObject;
		this.responder = responder;
	}
	
	public SFTransObject getRequestObject() {
		return requestObject;
	}
	
	public Responder getResponder() {
		return responder;
	}
}
