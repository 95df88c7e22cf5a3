// Stand-in for the obfuscated undoable of a swipe-to-dismiss list library (a.a.a.r): what a swiped
// row leaves behind; a() undoes the removal, b() makes it final.
package a.a.a;

public abstract class r {

	/** Undoes the removal. */
	public abstract void a();

	/** Makes the removal final. */
	public abstract void b();
}
