// The dashcam's side of its Wi-Fi hotspot, for runs and tests on this machine (a device, not rebuilt): a UDP discovery
// reply, a minimal FTP server over a folder (the dashcam's photo and video folders), an RTSP port that accepts
// connections, and the firmware upgrade port with its framed protocol (0x24, short type, short length, data).
package stubserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashcamPeer {

	public static final String PHOTO_DIR = "/DVRMEDIA/CarRecorder/PHOTO";

	/** The folder that stands for the dashcam's SD card. */
	public final File root;
	/** FTP account; a login with anything else is refused. */
	public volatile String user = "admin", password = "admin";
	/** The firmware version installed, and the upload in progress (its version and the bytes held). */
	public volatile String firmware = "0.0.0";
	public volatile String uploadVersion;
	public final java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream();
	/** FTP logins tried. */
	public final java.util.concurrent.atomic.AtomicInteger logins = new java.util.concurrent.atomic.AtomicInteger();
	/** Closes the firmware connection once this many file bytes are held (-1: never). */
	public volatile int cutAfter = -1;

	private final InetAddress host = InetAddress.getLoopbackAddress();
	private final DatagramSocket udp;
	private final ServerSocket ftp, rtsp, fir;

	public DashcamPeer(File root) throws IOException {
		this.root = root;
		new File(root, PHOTO_DIR).mkdirs();
		udp = new DatagramSocket(0, host);
		ftp = new ServerSocket(0, 10, host);
		rtsp = new ServerSocket(0, 10, host);
		fir = new ServerSocket(0, 10, host);
		daemon(this::discovery);
		daemon(() -> accept(ftp, this::ftpSession));
		// Each RTSP connection is closed as soon as it is accepted, and no request is ever
		// answered, unlike an RTSP server, so no live video can be played from this port.
		daemon(() -> accept(rtsp, Socket::close));
		daemon(() -> accept(fir, this::firmwareSession));
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	public void stop() {
		udp.close();
		for (ServerSocket s : new ServerSocket[]{ftp, rtsp, fir}) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** A file on the card, e.g. put("/DVRMEDIA/CarRecorder/GENERAL/a.mp4", bytes). */
	public File put(String path, byte[] data) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private interface Session {
		void run(Socket s) throws IOException;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "dashcam-peer");
		t.setDaemon(true);
		t.start();
	}

	private static void accept(ServerSocket server, Session session) {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				daemon(() -> {
					try {
						session.run(s);
					} catch (IOException ignored) {
					} finally {
						try {
							s.close();
						} catch (IOException ignored) {
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	/** "jimi" is answered with the ports and folders, as JSON. */
	private void discovery() {
		byte[] buf = new byte[256];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (!"jimi".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) {
					continue;
				}
				String reply = "{\"port\":\"" + ftp.getLocalPort() + "\",\"version\":9,\"rtsp_port\":\"" + rtsp.getLocalPort()
						+ "\",\"fir_port\":\"" + fir.getLocalPort() + "\",\"photo_dirs\":\"" + PHOTO_DIR
						+ "\",\"video_dirs\":\"/DVRMEDIA/CarRecorder/GENERAL\"}";
				byte[] out = reply.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- FTP: USER PASS SYST PWD CWD TYPE PASV LIST RETR STOR DELE RMD REST REIN QUIT ----

	private void ftpSession(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		reply(out, "220 dashcam ready");
		String cwd = "/", name = null;
		boolean logged = false;
		long rest = 0;
		ServerSocket pasv = null;
		for (String line; (line = in.readLine()) != null; ) {
			int sp = line.indexOf(' ');
			String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
			String arg = sp < 0 ? "" : line.substring(sp + 1);
			if (cmd.equals("USER")) {
				name = arg;
				reply(out, "331 password please");
			} else if (cmd.equals("PASS")) {
				logins.incrementAndGet();
				logged = user.equals(name) && password.equals(arg);
				reply(out, logged ? "230 logged in" : "530 login incorrect");
			} else if (cmd.equals("QUIT")) {
				reply(out, "221 bye");
				return;
			} else if (cmd.equals("REIN")) {
				// REIN here only ends the login, while in FTP it resets the session to its state
				// just after connecting; the user name, the current folder, a REST offset and an
				// open passive socket all stay.
				logged = false;
				reply(out, "220 ready for a new user");
			} else if (!logged) {
				reply(out, "530 not logged in");
			} else if (cmd.equals("SYST")) {
				reply(out, "215 UNIX Type: L8");
			} else if (cmd.equals("TYPE")) {
				reply(out, "200 type set");
			} else if (cmd.equals("PWD")) {
				reply(out, "257 \"" + cwd + "\"");
			} else if (cmd.equals("CWD")) {
				String dir = path(cwd, arg);
				if (new File(root, dir).isDirectory()) {
					cwd = dir;
					reply(out, "250 ok");
				} else {
					reply(out, "550 no such directory");
				}
			} else if (cmd.equals("REST")) {
				rest = Long.parseLong(arg.trim());
				reply(out, "350 restarting at " + rest);
			} else if (cmd.equals("PASV")) {
				pasv = new ServerSocket(0, 1, host);
				int port = pasv.getLocalPort();
				reply(out, "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")");
			} else if (cmd.equals("DELE") || cmd.equals("RMD")) {
				File f = new File(root, path(cwd, arg));
				reply(out, f.exists() && f.delete() ? "250 deleted" : "550 cannot delete");
			} else if (cmd.equals("LIST") || cmd.equals("RETR") || cmd.equals("STOR")) {
				// LIST always lists the current folder and ignores its argument, unlike FTP, where
				// LIST can name another folder or a file.
				File f = new File(root, cmd.equals("LIST") ? cwd : path(cwd, arg));
				if (pasv == null || (cmd.equals("RETR") && !f.isFile())) {
					reply(out, "550 not available");
					continue;
				}
				reply(out, "150 opening data connection");
				try (Socket data = pasv.accept()) {
					if (cmd.equals("LIST")) {
						data.getOutputStream().write(listing(f).getBytes(StandardCharsets.UTF_8));
					} else if (cmd.equals("RETR")) {
						try (InputStream fin = new FileInputStream(f)) {
							fin.skip(rest);
							copy(fin, data.getOutputStream());
						}
					} else {
						try (OutputStream fout = new FileOutputStream(f)) {
							copy(data.getInputStream(), fout);
						}
					}
				} catch (IOException e) {
					reply(out, "426 transfer aborted");
					continue;
				} finally {
					pasv.close();
					pasv = null;
					rest = 0;
				}
				reply(out, "226 transfer complete");
			} else {
				reply(out, "502 not implemented");
			}
		}
	}

	private static String path(String cwd, String arg) {
		String p = arg.startsWith("/") ? arg : (cwd.endsWith("/") ? cwd : cwd + "/") + arg;
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	private static String listing(File dir) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat fmt = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			sb.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 root root ").append(f.length()).append(' ')
					.append(fmt.format(new Date(f.lastModified()))).append(' ').append(f.getName()).append("\r\n");
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
	}

	private static void reply(Writer out, String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	// ---- firmware: type 1 (int size, version) is answered with state and the offset held, type 2 carries file bytes,
	// type 3 ends the upload ----

	private void firmwareSession(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			if (in.read() != 0x24) {
				return;
			}
			int type = in.readShort();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			if (type == 1) {
				String version = new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
				boolean wanted = !version.equals(firmware);
				if (!version.equals(uploadVersion)) {
					uploadVersion = version;
					upload.reset();
				}
				ByteBuffer r = ByteBuffer.allocate(10);
				r.put((byte) 0x24).putShort((short) 1).putShort((short) 5).put((byte) (wanted ? 1 : 0)).putInt(upload.size());
				s.getOutputStream().write(r.array());
			} else if (type == 2) {
				upload.write(data);
				if (cutAfter >= 0 && upload.size() >= cutAfter) {
					s.setSoLinger(true, 0);
					return;
				}
			} else if (type == 3) {
				firmware = uploadVersion;
				return;
			}
		}
	}
}
