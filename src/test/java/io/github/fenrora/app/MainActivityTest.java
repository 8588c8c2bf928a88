/*
 * Robolectric tests that start MainActivity, check its Capacitor bridge, and drive the
 * FenroraDiscovery plugin's discover method against local UDP responders. start registers a
 * WebView package and then builds the activity. discover posts a plugin message through the
 * WebView's androidBridge interface, then polls until the callback script appears and reduces it
 * to a sorted list of urls. The discovery tests each use their own ports.
 */
package io.github.fenrora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.DiscoveryServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Bridge start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0";
    // The shadow WebView package is set before setupActivity, so the activity and bridge are
    // created with a package name and version already in place.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.setupActivity(MainActivity.class).getBridge();
  }

  // Calls discover as the page does; returns the urls of the answer's replies, sorted.
  private static String discover(Bridge bridge, int port, int timeoutMs) throws Exception {
    WebView webView = bridge.getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + port + "\",\"pluginId\":\"FenroraDiscovery\","
            + "\"methodName\":\"discover\",\"options\":{\"port\":" + port + ",\"timeoutMs\":" + timeoutMs + "}}");
    String js = "";
    // Polls up to 100 times at 100 ms, about ten seconds in all. Idling the main looper runs the
    // bridge's posted work. The callbackId is the port, so a second call waits for its own answer,
    // such as 47813, rather than the earlier 47812.
    for (int i = 0; i < 100 && !js.contains("\"callbackId\":\"" + port); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }
    // The answer's JSON is whatever lies between the first '(' and the last ')' of the evaluated
    // script.
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    JSONArray replies = answer.getJSONObject("data").getJSONArray("replies");
    String[] urls = new String[replies.length()];
    for (int i = 0; i < urls.length; i++) urls[i] = replies.getJSONObject(i).getString("url");
    // Sorting makes the result independent of reply arrival order.
    Arrays.sort(urls);
    return String.join(" ", urls);
  }

  @Test
  public void startsBridgeWithPluginAndPage() {
    Bridge bridge = start();
    assertNotNull(bridge.getPlugin("FenroraDiscovery"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void discoverKeepsFirstReplyPerUrl() throws Exception {
    DiscoveryServer[] servers = {new DiscoveryServer(47811, "http://a"),
        new DiscoveryServer(47811, "http://b"), new DiscoveryServer(47811, "http://a")};
    for (DiscoveryServer server : servers) new Thread(server).start();
    assertEquals("http://a http://b", discover(start(), 47811, 1000));
    for (DiscoveryServer server : servers) server.close();
  }

  @Test
  public void discoverLeavesOutForeignRepliesAndResolvesWhenNobodyAnswers() throws Exception {
    DiscoveryServer server = new DiscoveryServer(47812, "http://a");
    new Thread(server).start();
    // The socket is created unbound so reuse can be enabled before bind, letting it share the port
    // with the responder.
    DatagramSocket other = new DatagramSocket(null);
    other.setReuseAddress(true);
    other.bind(new InetSocketAddress(47812));
    new Thread(() -> {
      try {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        other.receive(packet);
        // A reply from another app and a non-JSON reply go back to the prober, and neither appears
        // in the result.
        for (String text : new String[] {"{\"app\":\"other\",\"url\":\"http://c\"}", "not json"}) {
          packet.setData(text.getBytes());
          other.send(packet);
        }
      } catch (Exception ignored) {}
    }).start();
    Bridge bridge = start();
    assertEquals("http://a", discover(bridge, 47812, 1000));
    // Nothing listens on 47813, so after 200 ms discover still answers, with no replies, which
    // joins to "".
    assertEquals("", discover(bridge, 47813, 200));
    server.close();
    other.close();
  }
}
