/*
 * Empty marker type; an instance carries no data, only its class.
 */
package com.dorritix.event;

public class CouponRefreshEvent {

}
