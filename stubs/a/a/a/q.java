// Stand-in for the obfuscated undo mode of a swipe-to-dismiss list library (a.a.a.q): with
// SINGLE_UNDO one removal at a time can be undone; the next swipe makes the previous one final.
package a.a.a;

public enum q {
	SINGLE_UNDO
}
