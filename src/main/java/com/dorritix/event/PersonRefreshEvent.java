/*
 * Declares no members, so its type alone identifies it.
 */
package com.dorritix.event;

public class PersonRefreshEvent {

}
