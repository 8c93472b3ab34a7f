// Stand-in for com.smartfoxserver.v2.exceptions.SFSException of the SmartFox 2X client API (not
// served by any Maven registry).
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
}
