// Stand-in for sfs2x.client.requests.IRequest of the SmartFox 2X client API (not served by any
// Maven registry). toJson() gives the line the stand-in SmartFox client sends (see SmartFox.java).
package sfs2x.client.requests;

public interface IRequest {
    String toJson();
}
