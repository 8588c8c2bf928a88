/*
 * Capacitor entry activity. It registers the discovery plugin before super.onCreate builds the
 * bridge.
 */
package io.github.fenrora.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DiscoveryPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
