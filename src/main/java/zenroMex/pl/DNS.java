/*
 * Runs a line-based TCP service on port 53 that keeps a shared list of connected sockets and
 * answers three text commands. An accept loop on its own thread starts a thread per connection,
 * which adds the socket to the list and then starts a reader thread. The reader answers "get" with
 * the host addresses of the other connected clients, "ReturnAddress" with the next value of a
 * shared counter, and "transactionid" with a zero-padded sequential id. Errors while serving a
 * client remove its socket from the list and close it.
 */
package zenroMex.pl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DNS {

	/**
	 * Shared by all connections; getAndIncrement hands out 2 first, then 3, and so on.
	 */
	static AtomicLong transactionid = new AtomicLong(2);
	/**
	 * Because replies use incrementAndGet, the first one is NextAddress:100000001.
	 */
	static AtomicLong currentaddress=new AtomicLong(100000000);

	public static void main(String[] args) {
		// Copy-on-write lets the "get" loop iterate while other threads add or remove sockets.
		CopyOnWriteArrayList<Socket> userlist = new CopyOnWriteArrayList<Socket>();
		try {
			final ServerSocket ss = new ServerSocket(53);
			Thread th = new Thread() {
				@Override
				public void run() {
					while (true) {
						try {
							final Socket s = ss.accept();
							System.out.println("接続が来た。"
									+ s.getInetAddress().getHostAddress());

							Thread th_r = new Thread() {
								@Override
								public void run() {

									userlist.add(s);

									Thread th_in = new Thread() {
										@Override
										public void run() {
											BufferedReader br = null;
											try {
												br = new BufferedReader(
														new InputStreamReader(
																s.getInputStream()));
											} catch (IOException e1) {
												userlist.remove(s);
											}

											while (true) {
												try {
													String cmd = br.readLine();
													System.out.println(cmd);
													if (cmd.equals("get")) {
														// The list includes the requesting socket itself, so
														// a size of one or less means no other client is
														// connected.
														if (userlist.size() <= 1) {
															s.getOutputStream()
																	.write("no_users\r\n"
																			.getBytes());
														} else {

															// send the addresses of the other connected users
															for (Socket user : userlist) {

																// Compares by host address, so other sockets from
																// the requester's own host are skipped too.
																if (!user.getInetAddress().getHostAddress().equals(s.getInetAddress().getHostAddress())) {

																	try {
																		s.getOutputStream()
																				.write((user
																						.getInetAddress()
																						.getHostAddress() + "\r\n")
																						.getBytes());
																	} catch (Exception e) {
																		userlist.remove(s);
																		s.close();
																		break;
																	}
																}
															}
														}
													}else if(cmd.equals("ReturnAddress")){
														try {
															s.getOutputStream()
																	.write(("NextAddress:"+currentaddress.incrementAndGet()+"\r\n")
																			.getBytes());
														} catch (Exception e) {
															try {
																userlist.remove(s);
																s.close();
																return;
															} catch (Exception eer) {
																e.printStackTrace();
															}
														}
													}else if(cmd.equals("transactionid")){
														String st=Long.toString(transactionid.getAndIncrement());
														if (st.length()<=20) {
															// pad the id with leading zeros to 20 digits
															while (true) {
																if (st.length()>=20) {
																	break;
																}
																st="0"+st;
															}
															s.getOutputStream()
																	.write(("id:"+st+"\r\n")
																			.getBytes());
														}else{
															s.getOutputStream().write("ERROR-id\r\n".getBytes());
														}
													}
												} catch (Exception e) {
													// Also reached when the client closes the stream,
													// since readLine then returns null and cmd.equals
													// throws; break ends this reader, while continue
													// runs only if closing failed.
													try {
														userlist.remove(s);
														s.close();
													} catch (Exception eer) {
														e.printStackTrace();
														continue;
													}
													break;
												}
											}
										}
									};
									th_in.start();
								}

							};
							th_r.start();

						} catch (IOException e) {
							System.out.println("acceptできなかった。");

						}
					}
				}
			};
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
