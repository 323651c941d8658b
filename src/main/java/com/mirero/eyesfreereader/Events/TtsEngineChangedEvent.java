/*
 * Empty marker event that holds no data, so its type alone is the message.
 */
package com.mirero.eyesfreereader.Events;

public class TtsEngineChangedEvent {
}
