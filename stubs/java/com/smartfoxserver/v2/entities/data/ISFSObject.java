// Stand-in for com.smartfoxserver.v2.entities.data.ISFSObject of the SmartFox 2X client API (not
// served by any Maven registry). toJson() is what the stand-in requests send.
package com.smartfoxserver.v2.entities.data;

public interface ISFSObject {
    String toJson();
}
