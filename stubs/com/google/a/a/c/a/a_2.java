// Stand-in for the Google API client's obfuscated JSON factory (com.google.a.a.c.a.a_2), written for this project from its callers.
// The Drive replacement keeps its files in a local folder and reads no JSON.
package com.google.a.a.c.a;

public class a_2 {
}
