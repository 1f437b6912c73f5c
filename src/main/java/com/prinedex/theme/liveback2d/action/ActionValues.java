package com.prinedex.theme.liveback2d.action;

/**
 * Plain holder for an action's enabled flag, name, time and value. Nothing is validated. The
 * defaults are false, null, 0 and 0.
 */
public class ActionValues{
    
    private boolean enabled;
    private String name;
    private long time;
    private float value;
    
    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @param time the time to set
     */
    public void setTime(long time) {
        this.time = time;
    }
    /**
     * @param value the value to set
     */
    public void setValue(float value) {
        this.value = value;
    }
    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }
    /**
     * @return the value
     */
    public float getValue() {
        return value;
    }

}
