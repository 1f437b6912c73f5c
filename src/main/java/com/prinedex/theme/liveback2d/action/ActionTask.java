/*
 * Runs action sequences as a chain of Runnables on an Android Handler. When a task runs it removes
 * itself from the host's scheduler and, if the shared iterator holds another Action, creates that
 * action's task, copies its start offset and persistent flag, registers it and posts it 10 ms
 * later. TimedAction stretches one step over a duration, reposting itself each frame until
 * progress reaches 1 before chaining on. Pause and suspend take the task off the handler;
 * TimedAction keeps the elapsed time so resume and unsuspend can shift startTime and carry on.
 */
package com.prinedex.theme.liveback2d.action;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Iterator;

public class ActionTask implements Runnable {
  long startOffset;
  boolean persistent;
  protected Handler handler;
  protected ActionHost host;
  protected Iterator actionIterator;
  protected Action action;
  protected boolean suspended = false;
  
  public ActionTask(ActionHost host, Action action, Iterator actionIterator, Handler handler) {
    this.host = host;
    this.action = action;
    this.actionIterator = actionIterator;
    this.handler = handler;
  }
  
  public void pause() {
    handler.removeCallbacks(this);
  }
  
  public void resume() {
    if (!suspended)
      handler.post(this);
  }
  
  public void suspend() {
    if (!suspended) {
      handler.removeCallbacks(this);
      suspended = true;
    }
  }
  
  public void unsuspend() {
    if (suspended) {
      handler.post(this);
      suspended = false;
    }
  }
  
  public void cancel() {
    handler.removeCallbacks(this);
  }
  
  @Override
  public void run() {
    Actioner scheduler = host.getScheduler();
    scheduler.removeTask(this);
    if (actionIterator.hasNext()) {
      ActionTask nextTask = ((Action)actionIterator.next()).createTask(host, actionIterator, handler);
      nextTask.startOffset = startOffset;
      nextTask.persistent = persistent;
      scheduler.addTask(nextTask);
      handler.postDelayed(nextTask, 10);
    }
  }
  
  public static abstract class TimedAction extends ActionTask {
    
    protected long startTime;
    private static final int STATE_INIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_FINISHED = 2;
    protected int phase = STATE_INIT;
    protected long duration = 0;
    protected long pausedElapsed;
    protected boolean started = false;
    protected boolean paused = false;
    /**
     * The constructor casts the host, so a host that is not a PlaybackHost fails at construction.
     */
    protected ActionHost.PlaybackHost playback;
    protected Interpolator interpolator;
    private float lastInterp = 0;
    private float lastProgress = 0;

    private static HashMap INTERPOLATORS = new HashMap();
    
    public TimedAction(ActionHost host, Action action, Iterator actionIterator, Handler handler) {
      super(host, action, actionIterator, handler);
      this.playback = (ActionHost.PlaybackHost)host;
    }
    
    long getDuration() {
      return duration;
    }
    
    public boolean isPaused() {
      return paused;
    }
    
    @Override
    public void pause() {
      if (!paused) {
        super.pause();
        // startTime is zero before the first run, and a suspended task already stored its elapsed
        // time in suspend.
        if (!suspended && startTime != 0) {
          pausedElapsed = SystemClock.uptimeMillis() - startTime;
        }
        paused = true;
      }
    }
    
    @Override
    public void resume() {
      if (paused) {
        // Shifting startTime back by the stored elapsed time resumes progress where it stopped;
        // for example 600 ms elapsed gives startTime = now - 600.
        startTime = SystemClock.uptimeMillis() - pausedElapsed;
        super.resume();
        paused = false;
      }
    }
    
    @Override
    public void suspend() {
      if (!suspended) {
        super.suspend();
        // Skipped when pause() has already stored pausedElapsed.
        if (!paused) pausedElapsed = SystemClock.uptimeMillis() - startTime;
      }
    }
    
    @Override
    public void unsuspend() {
      if (suspended) {
        startTime = SystemClock.uptimeMillis() - pausedElapsed;
        super.unsuspend();
      }
    }
    
    protected abstract void applyProgress(float progress);
    
    protected boolean shouldStart() {
      return true;
    }
    
    protected void begin() {
      // The start offset is given in seconds.
      if (startOffset > 0) startTime -= startOffset * 1000;
      started = true;
      playback.onStart();
    }
    
    protected void finish() {
      if (started) {
        started = false;
        playback.onStop();
      }
    }
    
    protected void setInterpolator(String interpolatorKey) {
      interpolator = null;
      if (interpolatorKey != null) {
        interpolator = (Interpolator)INTERPOLATORS.get(interpolatorKey);
        // Unknown keys leave interpolator null, which run treats as linear, and are not cached.
        if (interpolator == null) {
          if (interpolatorKey.equals("normal")) interpolator = new LinearInterpolator();
          else if (interpolatorKey.equals("accelerate")) interpolator = new AccelerateInterpolator();
          else if (interpolatorKey.equals("accelerateDecelerate")) interpolator = new AccelerateDecelerateInterpolator();
          else if (interpolatorKey.equals("decelerate")) interpolator = new DecelerateInterpolator();
          else if (interpolatorKey.equals("overshoot")) interpolator = new OvershootInterpolator();
          if (interpolator != null) INTERPOLATORS.put(interpolatorKey, interpolator);
        }
      }
    }
    
    @Override
    public void run() {
      long delay = 0;
      switch (phase) {
      
        case STATE_INIT: {
          startTime = SystemClock.uptimeMillis();
          // There is no break, so the first run falls through and applies the first frame at once.
          // Phase is set before shouldStart, so a refused start returns without reposting and
          // without calling begin.
          phase = STATE_RUNNING;
          if (!shouldStart())
            return;
          begin();
        }
        
        case STATE_RUNNING: {
          // A zero duration gives a ratio of 1 on the first run, and the clamp to 1 lets the
          // equality test below detect the end exactly.
          float elapsedRatio = Math.min(
              duration == 0 ? 1 : (float)(SystemClock.uptimeMillis() - startTime) / (float)duration, 1);
          float elapsedRatioAdj;
          
          if (interpolator != null)
            elapsedRatioAdj = interpolator.getInterpolation(elapsedRatio);
          else
            elapsedRatioAdj = elapsedRatio;
          
          if (elapsedRatio == 1) phase = STATE_FINISHED;
          
          float progressDeltaSeconds = (elapsedRatio - lastProgress) * 1000;
          float interpDeltaSeconds = (elapsedRatioAdj - lastInterp) * 1000;
          
          lastInterp = elapsedRatioAdj;
          lastProgress = elapsedRatio;            
          
          // When the interpolated value did not change, no progress is applied and delay stays 0,
          // so the task reposts immediately.
          if (interpDeltaSeconds != 0) {
            applyProgress(elapsedRatioAdj);
            
            // In the progress range [0-1] we want the frame rate to be higher at the faster parts
            // of the animation and lower at the slower parts.
            delay = (long)Math.min(Math.max(0.0, Math.pow(duration, 2) / ((interpDeltaSeconds / progressDeltaSeconds) * 2.0E7f)), 2000);
          }
        }
      }
      
      // On the last frame the next task is chained before finish calls onStop; a paused task is
      // not reposted until resume posts it again.
      if (phase == STATE_FINISHED) {
        super.run();
        finish();
      }
      else if (!paused) {
        handler.postDelayed(this, delay);
      }
    }
  }
}
