/*
 * Empty marker event that carries no fields, so its type alone is the message.
 */
package com.mirero.eyesfreereader.Events;

public class InitReadAloudEvent {
}
