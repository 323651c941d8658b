/*
 * Empty marker event that holds no data, so receivers react to its type alone.
 */
package com.mirero.eyesfreereader.Events;

public class BookmarksChangedEvent {
}
