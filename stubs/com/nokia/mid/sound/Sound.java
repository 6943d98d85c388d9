/*
 * Stand-in for the Nokia UI API's tone player, which no package registry serves. It drives no
 * device: it keeps the tune it was given and the state its callers read (0 playing, 1 stopped,
 * 3 not initialised).
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int gain;
    private int state = 3;

    public Sound(int frequency, long duration)
    {
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        state = 1;
    }

    public void play(int loops)
    {
        if(data != null)
        {
            state = 0;
        }
    }

    public void stop()
    {
        if(state == 0)
        {
            state = 1;
        }
    }

    public void release()
    {
        data = null;
        state = 3;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public int getState()
    {
        return state;
    }
}
