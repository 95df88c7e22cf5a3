// Stand-in for the Google API client's HTTP transport base (com.google.a.a.b), written for this project from its callers.
// The Drive replacement keeps its files in a local folder, so a transport carries nothing.
package com.google.a.a.b;

/** The common type of the two transports the code chooses between. */
public abstract class Transport {
}
