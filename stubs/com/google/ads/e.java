// Stand-in for the legacy AdMob SDK's obfuscated error code `e` (com.google.ads, no registry
// serves it). No ad is ever requested, so no error is ever given.
package com.google.ads;

public enum e {
}
