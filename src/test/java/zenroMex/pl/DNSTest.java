/*
 * Tests a line-based TCP server that DNS.main starts once on loopback port 53, before any test
 * runs. Each test connects from its own loopback source address, sends commands through ask, and
 * checks the reply lines. The server keeps its counters and user list across tests, so each test
 * checks only relative values and uses addresses no other test uses.
 */
package zenroMex.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DNSTest {

	@BeforeClass
	public static void start() {
		// The tests only begin after main returns, so the server must keep listening on other
		// threads.
		DNS.main(new String[0]);
	}

	// the server tells users apart by address: each user gets its own loopback address
	static Socket connect(String local) throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), 53, InetAddress.getByName(local), 0);
		// This timeout is what ends the read loop in ask, so every ask takes at least 500 ms.
		s.setSoTimeout(500);
		return s;
	}

	// replies have no end marker: read lines until none comes for a while
	static List<String> ask(Socket s, String cmd) throws IOException {
		s.getOutputStream().write((cmd + "\r\n").getBytes());
		// A fresh reader each call loses nothing, because the previous call read until the
		// timeout.
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		List<String> lines = new ArrayList<String>();
		try {
			for (String line; (line = br.readLine()) != null;) {
				lines.add(line);
			}
		} catch (SocketTimeoutException e) {
		}
		return lines;
	}

	// users are added and dropped on the server's own threads: ask again until the reply comes, within 10 s
	static void awaitGet(Socket s, String... expected) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		List<String> reply = ask(s, "get");
		// Each round costs at least 500 ms, so at most about twenty rounds fit in the deadline.
		while (!reply.equals(Arrays.asList(expected)) && System.currentTimeMillis() < end) {
			reply = ask(s, "get");
		}
		assertEquals(Arrays.asList(expected), reply);
	}

	@Test
	public void transactionidCountsUpInTwentyDigits() throws IOException {
		try (Socket a = connect("127.0.0.6")) {
			String first = ask(a, "transactionid").get(0);
			String second = ask(a, "transactionid").get(0);
			assertTrue(first, first.matches("id:\\d{20}"));
			assertTrue(second, second.matches("id:\\d{20}"));
			// substring(3) drops "id:", so id:…041 must be followed by id:…042.
			assertEquals(Long.parseLong(first.substring(3)) + 1, Long.parseLong(second.substring(3)));
		}
	}

	@Test
	public void returnAddressHandsOutConsecutiveAddresses() throws IOException {
		try (Socket a = connect("127.0.0.7"); Socket b = connect("127.0.0.8")) {
			String first = ask(a, "ReturnAddress").get(0);
			String second = ask(b, "ReturnAddress").get(0);
			assertTrue(first, first.matches("NextAddress:\\d+"));
			// substring(12) drops "NextAddress:", so NextAddress:7 from a requires NextAddress:8
			// from b.
			assertEquals("NextAddress:" + (Long.parseLong(first.substring(12)) + 1), second);
		}
	}

	@Test
	public void getNamesTheOtherUsers() throws IOException {
		try (Socket a = connect("127.0.0.2")) {
			awaitGet(a, "no_users");
			try (Socket b = connect("127.0.0.3")) {
				// Each user sees only the others' addresses, never its own.
				awaitGet(a, "127.0.0.3");
				awaitGet(b, "127.0.0.2");
			}
		}
	}

	@Test
	public void disconnectedUserIsDropped() throws IOException {
		try (Socket a = connect("127.0.0.4")) {
			// b sits outside the resource list because the test closes it partway through.
			Socket b = connect("127.0.0.5");
			awaitGet(a, "127.0.0.5");
			b.close();
			awaitGet(a, "no_users");
		}
	}
}
