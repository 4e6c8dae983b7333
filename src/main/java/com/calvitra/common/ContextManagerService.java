/*
 * Bean view of ContextManager for injected callers: the same per-thread context, read and set
 * through instance methods so that services can be given a stand-in in tests.
 */
package com.calvitra.common;

import com.calvitra.entity.Context;

import org.springframework.stereotype.Service;

@Service
public class ContextManagerService {

    public Context getContext() {
        return ContextManager.getContext();
    }

    public Context initContext(String username) {
        return ContextManager.initContext(username);
    }

    public Context initContext(String username, Integer workspaceId) {
        return ContextManager.initContext(username, workspaceId);
    }
}
