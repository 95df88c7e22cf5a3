// Stand-in for the message bar library's listener (com.android.ui.ListenerInterface): an alias of
// com.android.a.d, the message bar's listener.
package com.android.ui;

public interface ListenerInterface extends com.android.a.d {
}
