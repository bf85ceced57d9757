/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only. A result type the listeners name; no search here returns one.
 */
package com.baidu.mapapi;

public class MKPoiResult {
}
