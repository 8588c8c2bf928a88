/*
 * Lets the web layer find servers on the local network over UDP broadcast. discover works on a
 * background thread: it sends the magic probe to every address from broadcastAddresses, then
 * collects JSON replies until a deadline. It keeps only replies whose app field matches and whose
 * url is new, and resolves the call with them under "replies". Errors are swallowed, so the call
 * resolves with whatever arrived, possibly an empty list.
 */
package io.github.fenrora.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(name = "FenroraDiscovery")
public class DiscoveryPlugin extends Plugin {
  private static final String MAGIC = "FENRORA-DISCOVER/1";

  @PluginMethod
  public void discover(PluginCall call) {
    final int port = call.getInt("port", 47801);
    // Clamps the timeout to 200–5000 ms, e.g. 10000 becomes 5000 and 50 becomes 200.
    final int timeoutMs = Math.min(Math.max(call.getInt("timeoutMs", 1500), 200), 5000);

    // receive blocks, so the work runs off the calling thread, and the call is resolved from here
    // when done.
    new Thread(() -> {
      JSArray found = new JSArray();
      // Dedupes replies by url, so a server answering on several interfaces is listed once.
      Set<String> seen = new LinkedHashSet<>();
      Context context = getContext().getApplicationContext();
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      DatagramSocket socket = null;
      WifiManager.MulticastLock lock = null;
      try {
        if (wifi != null) {
          // Broadcast replies may be filtered by the Wi-Fi driver without this lock
          lock = wifi.createMulticastLock("fenrora-discovery");
          // Not reference-counted, so the single release in finally frees it.
          lock.setReferenceCounted(false);
          lock.acquire();
        }
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        // The short timeout makes receive return often enough for the deadline to be rechecked, so
        // the loop can overrun by up to about 250 ms.
        socket.setSoTimeout(250);
        byte[] probe = MAGIC.getBytes(StandardCharsets.UTF_8);
        for (InetAddress address : broadcastAddresses()) {
          try {
            // A failed send to one address does not stop the probes to the rest.
            socket.send(new DatagramPacket(probe, probe.length, address, port));
          } catch (Exception ignored) {}
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[8192];
        while (System.currentTimeMillis() < deadline) {
          try {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            socket.receive(datagram);
            String text = new String(datagram.getData(), 0, datagram.getLength(), StandardCharsets.UTF_8);
            JSONObject reply = new JSONObject(text);
            if ("fenrora-server".equals(reply.optString("app")) && seen.add(reply.optString("url"))) {
              found.put(reply);
            }
          } catch (Exception ignored) {}
        }
        socket.close();
      } catch (Exception ignored) {
      } finally {
        if (socket != null) socket.close();
        if (lock != null && lock.isHeld()) lock.release();
      }
      JSObject result = new JSObject();
      result.put("replies", found);
      call.resolve(result);
    }).start();
  }

  /**
   * Collects the limited broadcast address plus the directed broadcast of each up, non-loopback
   * interface. If enumeration fails, the addresses found so far are returned.
   */
  private static Set<InetAddress> broadcastAddresses() {
    Set<InetAddress> addresses = new LinkedHashSet<>();
    try {
      addresses.add(InetAddress.getByName("255.255.255.255"));
      for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!network.isUp() || network.isLoopback()) continue;
        for (InterfaceAddress address : network.getInterfaceAddresses()) {
          if (address.getBroadcast() != null) addresses.add(address.getBroadcast());
        }
      }
    } catch (Exception ignored) {}
    return addresses;
  }
}
