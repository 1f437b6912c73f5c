/*
 * Declares what an action can ask of the object it runs on. The base interface covers position,
 * size, touch and scale readings, trigger and task control, and lookups of other schedulers and
 * hosts by path. It also exposes device values such as battery level and badge counts. The nested
 * interfaces stack further abilities on top: PlaybackHost adds start and stop callbacks,
 * BitmapHost adds image setting on top of that, and GeometryHost, NamedHost, ResourceHost and
 * FinishHost build on BitmapHost.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.themepackage.ThemePackage;

public interface ActionHost {  
  void setY(int y);
  void setEnabled(boolean enabled);
  void setX(int x);
  void setTriggerEnabled(String triggerName, boolean enabled);
  void setEventName(String name);
  boolean isTriggerEnabled(String triggerName);
  Actioner findScheduler(String path);
  ActionHost findHost(String path);
  int getWidth();
  int getHeight();
  int getX();
  int getY();
  int getTouchX();
  int getTouchY();
  Actioner getScheduler();
  void suspendTasks();
  void unsuspendTasks();
  void clearTasks();
  boolean isVisible();
  ThemePackage getThemePackage();
  int getTouchDeltaX();
  int getTouchDeltaY();
  int getBatteryLevel();
  int getCallBadgeCount();
  int getMessageBadgeCount();
  Context getContext();
  float getScaleX();
  float getScaleY();
  
  interface GeometryHost extends BitmapHost {
    int getCurrentAlpha();
    int getCurrentScale();
    void setPosition(int x, int y);
    void setCurrentAngle(int angle);
    void setCurrentScale(int scale);
    @Override
    int getX();
    @Override
    int getY();
    int getCurrentAngle();
    void setCurrentAlpha(int alpha);
  }
  
  interface NamedHost extends GeometryHost {
    void setName(String newName);
    String getName();
  }
  
  interface ResourceHost extends BitmapHost {
    boolean findNextPage(String name);
    void createObject(String name, int x, int y);
    void attachNextPage();
    void replaceWithNextPage();
    void requestUpdate();
    void setTransition(Transition transition, boolean forward);
    int countObjects(String name);
  }
  
  /**
   * ActionTask.TimedAction casts its host to this type, calling onStart when it begins and onStop
   * from finish only if it began.
   */
  interface PlaybackHost extends ActionHost {
    
    void onStart();
    void onStop();
  }

  interface BitmapHost extends PlaybackHost {

    void setBitmap(BitmapDrawable bitmap);
    void setLink(String link);
    void setOverlayBitmap(BitmapDrawable bitmap);
    void setBitmapAnimated(Transition effect, boolean endOnly);
  }

  interface FinishHost extends GeometryHost {
    void onFinish();
  }
}
