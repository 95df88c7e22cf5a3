/*
 * Holds a connection's name, address, type and state; the strings start empty and the state starts
 * at zero.
 */
package com.talmeria.util;

final class ConnectionInfo {
    String name = "";
    String address = "";
    String type = "";
    int state = 0;
}
