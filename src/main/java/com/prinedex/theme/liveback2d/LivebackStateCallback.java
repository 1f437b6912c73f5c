package com.prinedex.theme.liveback2d;

public interface LivebackStateCallback {
    /**
     * 초기화 직후.
     */
    public void onThemeLoaded(LivebackManager w);
    /**
     * 설정등을 적용한 직후.
     */
    public void onThemeApplied(LivebackManager w);
    
    /**
     * onScreenOn comes after onResumed; onScreenOff comes before onPaused.
     */
    public void onScreenOn(LivebackManager w);
    public void onScreenOff(LivebackManager w);
    
    /**
     * onResume()나 화면이 켜졌을때 출력을 시작한 직후.
     */
    public void onResumed(LivebackManager w);
    /**
     * onPause()나 화면이 꺼지는 인터럽션이 발생해 출력을 멈춘 직후.
     */
    public void onPaused(LivebackManager w);

}
