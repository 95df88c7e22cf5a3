// Stand-in for the Google API client's obfuscated transport for old Android versions (com.google.a.a.b.a.c), written for this project from its callers.
package com.google.a.a.b.a;

public class c extends com.google.a.a.b.Transport {
}
