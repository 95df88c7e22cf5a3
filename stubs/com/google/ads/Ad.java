// Stand-in for the legacy AdMob SDK's Ad interface (com.google.ads, no registry serves it).
package com.google.ads;

public interface Ad {
}
