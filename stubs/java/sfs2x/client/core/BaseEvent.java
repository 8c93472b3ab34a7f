// Stand-in for sfs2x.client.core.BaseEvent of the SmartFox 2X client API (not served by any Maven
// registry).
package sfs2x.client.core;

import java.util.Map;

public class BaseEvent {
    private final String mType;
    private final Map<String, Object> mArguments;

    public BaseEvent(String pType, Map<String, Object> pArguments) {
        mType = pType;
        mArguments = pArguments;
    }

    public String getType() {
        return mType;
    }

    public Map<String, Object> getArguments() {
        return mArguments;
    }
}
