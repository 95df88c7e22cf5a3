// Stand-in for the Google API client's obfuscated transport (com.google.a.a.b.b.c), written for this project from its callers.
package com.google.a.a.b.b;

public class c extends com.google.a.a.b.Transport {
}
