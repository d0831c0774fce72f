/*
 * A plain holder: the class path is set once in the constructor and never changes.
 */
package com.ixnodor.agent.app.mobile.delegate;

/** The object added to the agent's web views as "jsinterface"; it keeps the class path of its screen. */
public class CalledByWebview17 {

    private final String classPath;

    public CalledByWebview17(String classPath) {
        this.classPath = classPath;
    }
}
