// Stand-in for the obfuscated listener interface of an undo/message bar library (com.android.a.d):
// the bar's button calls onUndo with the bar's token.
package com.android.a;

import android.os.Parcelable;

public interface d {

	void onUndo(Parcelable token);
}
