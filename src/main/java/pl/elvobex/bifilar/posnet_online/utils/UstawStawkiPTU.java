/*
 * Constructs a SocketManager for a fixed host and port, then closes it right away.
 */
package pl.elvobex.bifilar.posnet_online.utils;

public class UstawStawkiPTU {
	public static void main(String... args) {
		
		SocketManager sm = new SocketManager("203.0.113.155",6666);
		
		
		sm.close();
	}

}
