// Stand-in for com.bugsense.trace.ExceptionCallback of the BugSense SDK (not served by any Maven
// registry).
package com.bugsense.trace;

public interface ExceptionCallback {
    void lastBreath(Exception e);
}
