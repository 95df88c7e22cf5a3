// Stand-in for the undo bar library's listener (com.android.undobar.UndoListener): an alias of
// com.android.a.d, the message bar's listener.
package com.android.undobar;

public interface UndoListener extends com.android.a.d {
}
