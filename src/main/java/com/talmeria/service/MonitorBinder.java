/*
 * Binder that gives bound clients the MonitorService it was built with.
 */
package com.talmeria.service;

import android.os.Binder;

public final class MonitorBinder extends Binder {
  final MonitorService service;
  
  public MonitorBinder(MonitorService service) {
    this.service = service;
  }
}
