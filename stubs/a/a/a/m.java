// Stand-in for the obfuscated dismiss callback of a swipe-to-dismiss list library (a.a.a.m): f calls
// a(position) for a row swiped away; the callback removes the row and returns what undoes it.
package a.a.a;

public interface m {

	r a(int position);
}
