/*
 * A reference count that components hold against the proxy. acquire and release adjust refCount
 * and report the old value to the registered proxy so it can start or stop ticking, and
 * requestUpdate forces one immediate update.
 */
package com.prinedex.theme.liveback2d;

/**
 *
 * Liveback Update Token Class
 */
public final class UpdateToken {

    int refCount = 0;
    UpdateProxy proxy = null;
    
    public void acquire() {
        int oldRef = refCount;
        refCount++;
        if(proxy != null) {
        	proxy.onTokenChanged(this, oldRef);
        }
    }
    
    public void release() {
        int oldRef = refCount;
        refCount--;
        if(proxy != null) {
        	proxy.onTokenChanged(this, oldRef);
        }
    }
    
    public void requestUpdate() {
        if (proxy != null) {
            proxy.tick();
        }
    } 
}
