/*
 * Carries no state; any instance is interchangeable with another.
 */
package com.dorritix.event;

public class MessageRefreshEvent {

}
