/*
 * Integer codes for connection states: not connected, Wi-Fi, mobile, unknown.
 */
package de.syteria.androidutils.service.http;

public class NetworkUtil
{

  public static int TYPE_NOT_CONNECTED = 3;
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
  public static int TYPE_UNKNOWN = 4;

}
