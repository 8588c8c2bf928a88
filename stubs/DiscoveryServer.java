// Stand-in for the Fenrora server's discovery responder, as the real server can't be had here.
// Bound to a UDP port that others may share, it answers each datagram that is exactly
// FENRORA-DISCOVER/1 with {"app":"fenrora-server","url":URL}, sent back to the sender.
// Run: java stubs/DiscoveryServer.java PORT URL
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class DiscoveryServer extends DatagramSocket implements Runnable {
  private final byte[] reply;

  public DiscoveryServer(int port, String url) throws SocketException {
    super((InetSocketAddress) null);
    setReuseAddress(true);
    bind(new InetSocketAddress(port));
    reply = ("{\"app\":\"fenrora-server\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  public void run() {
    byte[] buffer = new byte[64];
    while (!isClosed()) {
      try {
        DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
        receive(probe);
        if ("FENRORA-DISCOVER/1".equals(new String(buffer, 0, probe.getLength(), StandardCharsets.UTF_8))) {
          send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
        }
      } catch (IOException ignored) {}
    }
  }

  public static void main(String[] args) throws Exception {
    new DiscoveryServer(Integer.parseInt(args[0]), args[1]).run();
  }
}
