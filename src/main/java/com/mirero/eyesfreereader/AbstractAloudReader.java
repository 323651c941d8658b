/*
 * Declares the controls a read-aloud player offers: moving between text pieces, toggling and
 * stopping playback, loading texts from a starting piece, releasing resources, adjusting speech
 * rate and pitch, and listing installed TextToSpeech engines.
 */
package com.mirero.eyesfreereader;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAloudReader {

    abstract void applyRate(float rate, boolean afterUserInput);
    abstract void applyPitch(float pitch, boolean afterUserInput);

    public abstract void next(boolean afterUserInput);
    public abstract void prev();
    public abstract void togglePlayback();
    public abstract void stop();
    public abstract void init(ArrayList<String> texts, int startFrom);
    public abstract void stopReading();
    public abstract void clean();
    public abstract void setRate(float rate);
    public abstract void setPitch(float pitch);
    public abstract List<TextToSpeech.EngineInfo> getInstalledEnginesList();
}
