package com.dorritix.event;

/**
 * 地址选择
 */
public class AddressEvent {

}
