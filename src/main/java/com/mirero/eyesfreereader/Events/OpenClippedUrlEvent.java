/*
 * Empty marker event that ArticlePresenterHelper posts on the default EventBus from its overflow
 * menu.
 */
package com.mirero.eyesfreereader.Events;

public class OpenClippedUrlEvent {
}
