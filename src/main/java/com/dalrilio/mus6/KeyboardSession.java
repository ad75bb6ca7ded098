/*
 * Tracks which handle owns the keyboard and a show request that persists until an owner change or
 * dismiss.
 */
package com.dalrilio.mus6;

final class KeyboardSession {
  long handle;
  boolean requested;

  // Tracks which handle owns the keyboard; a new owner resets any pending request. Returns whether
  // the owner's show request is pending, so a later update without one still shows the keyboard.
  boolean update(long handle, boolean active, boolean wantShow) {
    if (!active) {
      // Only the current owner's deactivation clears state; others are ignored.
      if (this.handle == handle) {
        this.handle = 0;
        requested = false;
      }
      return false;
    }

    boolean changed = this.handle != handle;
    this.handle = handle;
    if (changed) requested = false;
    if (wantShow) requested = true;
    return requested;
  }

  void dismiss() {
    requested = false;
  }
}
