/*
 * Interface for objects that expose a Config, a Record and a name, and can be reset.
 */
package org.braretro.api;

import org.braretro.Config;

public interface Handle {
  Config getConfig();
  Record getRecord();
  String getName();
  void reset();
}
