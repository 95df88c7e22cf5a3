// Stand-in for the legacy AdMob SDK's AdSize (com.google.ads, no registry serves it): `a` is the
// banner size.
package com.google.ads;

public final class AdSize {

	public static final AdSize a = new AdSize();

	private AdSize() {
	}
}
