/*
 * Field-less class, so instances differ only by type, never by content.
 */
package com.dorritix.event;

public class LotteryRefreshEvent {

}
