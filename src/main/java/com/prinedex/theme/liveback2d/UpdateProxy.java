/*
 * Drives repeated updates of one UpdateHost through a Handler created on the thread that built the
 * proxy. Tokens register here, and activeCount is the sum of their refCounts. While that sum is
 * positive, UpdateTask calls the host's three update methods and reposts itself every interval
 * milliseconds. When the sum falls to zero the repost is cancelled. getInstance keeps one shared
 * instance and replaces it when a different host asks.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackLog;

/**
 * Singleton proxy of UpdateHost
 * 
 *
 */
public final class UpdateProxy {
    /**
     * Delay in milliseconds between ticks, passed to postDelayed.
     */
    private static final int DEFAULT_INTERVAL = 25;
    private static UpdateProxy instance = null;
    
    private Context context;
    private UpdateTask ticker = new UpdateTask();
    private int interval = DEFAULT_INTERVAL;
    private Handler handler = new Handler();
    private int activeCount = 0;
    private UpdateHost host = null;
    private ArrayList tokens = new ArrayList();
    
    public static UpdateProxy getInstance(UpdateHost host) {
        
        if (instance == null) {
            instance = new UpdateProxy();
            instance.host = host;
            instance.context = host.getContext();
        } else if (instance.host != host){
            instance.clearAll();
            instance = new UpdateProxy();
            instance.host = host;
            instance.context = host.getContext();
        }
        
        return instance;
    }
    
    private void clearAll() {
        tokens.clear();
        // Callbacks are pending only while activeCount is positive.
        if (activeCount > 0) {
            this.handler.removeCallbacks(this.ticker);
        }
        activeCount = 0;
    }
    
    /**
     * A token is added at its current refCount, and a duplicate is ignored. Ticking starts only
     * when the total goes from 0 to positive; a token registered with refCount 0 starts nothing
     * until its first acquire.
     */
    public void registerToken(UpdateToken token) {
        if (token != null && tokens.contains(token) == false) {
            tokens.add(token);
            token.proxy = this;
            int oldCount = activeCount;
            activeCount += token.refCount;
            if (oldCount == 0 && activeCount > 0) {
                LivebackLog.logError("[UpdateProxy]registerUpdateToken start(" + activeCount + ")");
                handler.post(ticker);
            }
        }
    }

    /**
     * The token's refCount is subtracted, and ticking stops only when the total reaches exactly 0.
     */
    public void unregisterToken(UpdateToken token) {
        if (token != null && tokens.contains(token) == true) {
            tokens.remove(token);
            token.proxy = null;
            int oldCount = activeCount;
            activeCount -= token.refCount;
            if (oldCount > 0 && activeCount == 0) {
                LivebackLog.logError("[UpdateProxy]unregisterUpdateToken stop");
                handler.removeCallbacks(ticker);
            }
        }
    }

    /**
     * Swaps the token's old contribution for its new one. For example, a total of 0 with a token
     * going from 0 to 1 gives 1 and starts ticking; removing pending callbacks first keeps a
     * single ticker queued. On stopping, one final tick brings the host up to date.
     */
    public void onTokenChanged(UpdateToken token, int oldRefCount) {
        if (token != null && tokens.contains(token) == true) {
            int oldCount = activeCount;
            activeCount -= oldRefCount;
            activeCount += token.refCount;
            if (oldCount == 0 && activeCount > 0) {
                LivebackLog.logError("[UpdateProxy]onChange start(" + activeCount + ")");
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            } else if (oldCount > 0 && activeCount == 0) {
                LivebackLog.logError("[UpdateProxy]onChange stop");
                handler.removeCallbacks(ticker);
                tick();
            }
        }
    }

    /**
     * Runs one update synchronously; requestUpdate and the stop path in onTokenChanged use it.
     */
    public void tick() {
        if (host != null) {
            this.host.updateState();
            this.host.updateLayout();
            this.host.updateView();
        }
    }
    
    private class UpdateTask implements Runnable {
        @Override
        public void run() {
            if (host != null) {
                host.updateState();
                host.updateLayout();
                host.updateView();
            }
            // The task reposts itself after each run and keeps going until removeCallbacks cancels
            // it.
            handler.postDelayed(this, interval);
        }
    }
}
