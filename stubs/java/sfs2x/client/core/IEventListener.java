// Stand-in for sfs2x.client.core.IEventListener of the SmartFox 2X client API (not served by any
// Maven registry).
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
    void dispatch(BaseEvent event) throws SFSException;
}
