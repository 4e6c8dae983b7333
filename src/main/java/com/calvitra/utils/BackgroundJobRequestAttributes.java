/*
 * Gives a background job thread a minimal request context, so code that reads request-scoped
 * attributes through Spring's RequestContextHolder also works outside an HTTP request. Only
 * request scope is stored; every other scope reads as absent and writes to it are ignored, while
 * destruction callbacks are kept by the AbstractRequestAttributes base class. determineFrom reuses
 * any attributes the thread already holds, creating this class only when there are none, then
 * records the activity source and installs the attributes on the current thread, so it must run on
 * the thread doing the work before anything reads the source.
 */
package com.calvitra.utils;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.workers.AsyncJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.AbstractRequestAttributes;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public final class BackgroundJobRequestAttributes extends AbstractRequestAttributes {

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null value, such as a null activity
	 * source, throws a NullPointerException instead of being stored.
	 */
	private final Map<String, Object> requestScopedAttributes = new ConcurrentHashMap<>();

    @Override
    public Object getAttribute(String name, int scope) {
        return scope == RequestAttributes.SCOPE_REQUEST ? requestScopedAttributes.get(name) : null;
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        if (scope == RequestAttributes.SCOPE_REQUEST) {
            requestScopedAttributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name, int scope) {
        if (scope == RequestAttributes.SCOPE_REQUEST) {
            requestScopedAttributes.remove(name);
            // Also drops any destruction callback registered under the same name, so it will not
            // run when the request completes.
            removeRequestDestructionCallback(name);
        }
    }

    @Override
    public String[] getAttributeNames(int scope) {
        return scope == RequestAttributes.SCOPE_REQUEST
            ? requestScopedAttributes.keySet().toArray(new String[0])
            : new String[0];
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback, int scope) {
        if (scope == RequestAttributes.SCOPE_REQUEST) {
            registerRequestDestructionCallback(name, callback);
        }
    }

    @Override public Object resolveReference(String key) { return null; }
    /**
     * A fixed session id, with this object as mutex, since a background job has no real HTTP
     * session.
     */
    @Override public String getSessionId() { return "vt-background-job"; }
    @Override public Object getSessionMutex() { return this; }
    @Override protected void updateAccessedSessionAttributes() {}

	/** Install onto the current thread, attached to the calling job. */
	public static void determineFrom(AsyncJob job) {
		determineFrom(job.getActivitySourceType());
	}

	public static void determineFrom(ActivitySourceType activitySourceType) {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes == null) {
			// A thread already inside a web request keeps its own attributes and only the source
			// value is overwritten.
			requestAttributes = new BackgroundJobRequestAttributes();
		}

		requestAttributes.setAttribute("activity.request.source", activitySourceType, RequestAttributes.SCOPE_REQUEST);
		RequestContextHolder.setRequestAttributes(requestAttributes);
	}
}
