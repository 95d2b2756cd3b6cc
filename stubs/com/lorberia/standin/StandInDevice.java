/*
 * Runs an HTTP server on a cached thread pool and sends every request through handle. Handle
 * serves GET of settings.xml and the licence file without login. It then checks Digest or Basic
 * login when auth is all and a hash is stored. After that it dispatches settings posts, the
 * firmware PUT, and WebDAV methods under /files that work on a local folder. Tests set the public
 * fields directly, and synchronized methods read and change them. After a connect action, two
 * settings reads still report connecting, and the third reports connected.
 */
package com.lorberia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the wireless storage drive the app drives over HTTP, which cannot be had here. It
 * is a small working replacement: the settings document and settings posts work on the state kept
 * in this object, and WebDAV under /files works on a folder of this machine. Run it from tests, or
 * on its own with: java com.lorberia.standin.StandInDevice <folder> [host] [port]
 */
public class StandInDevice
{
	/** A Wi-Fi network, in the scan results or in the saved list. */
	public static class Network
	{
		public String name;
		public String security;
		public int rssi;
		/** The key as posted, raw bytes as ISO-8859-1 characters; null for open networks. */
		public String password;

		public Network(String name, String security, int rssi)
		{
			this.name = name;
			this.security = security;
			this.rssi = rssi;
		}
	}

	private static final String STATUS_OK = "<status>ok</status>";
	private static final String STATUS_DUPLICATE = "<status>duplicate</status>";
	private static final String STATUS_FULL = "<status>full</status>";
	private static final String STATUS_NOT_FOUND = "<status>notfound</status>";
	private static final String STATUS_NONE = "<status>none</status>";
	private static final String STATUS_OK_RESTART = "<status restart=\"pending\">ok</status>";
	private static final String STATUS_LOCKED = "<status>locked</status>";
	private static final String STATUS_SCANNING = "<status>scanning</status>";

	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter CREATION_DATE =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static
	{
		String[] types = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav",
				"ogg", "audio/ogg", "mp4", "video/mp4", "m4v", "video/mp4", "mov", "video/quicktime",
				"3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska", "txt", "text/plain",
				"pdf", "application/pdf", "vcf", "text/x-vcard" };
		for(int i = 0; i < types.length; i += 2)
			MIME_TYPES.put(types[i], types[i + 1]);
	}

	// Settings state: GET /settings.xml reports it and POST /settings.xml changes it.
	public String ssid = "StandIn";
	public String version = "4.1.0 (2050S)";
	public int numericVersion = 2050;
	public String model = "A03S";
	public String buildModel = "A03S";
	public String serial = "D0:E4:0B:FC:00:01";
	public String hostname = "standin";
	/** none, wep, wpa or wpa2. */
	public String security = "none";
	/** The Wi-Fi key as posted (raw bytes as ISO-8859-1 characters); null when security is none. */
	public String wifiKey;
	/** none or all; with all, every request but the settings and licence GETs must log in. */
	public String auth = "none";
	/** Digest HA1 = hex MD5("owner:<ssid>:<password>"), as posted in authhash; see setHomePassword. */
	public String authHash;
	public int channel = 6;
	public int timeout = 0;
	public boolean ap = true;
	public int apClients = 1;
	public boolean sidelink = true;
	/** The home network the device is a client of; null reports no client element. */
	public String clientSsid;
	/** unknown, connecting, connected or failed. */
	public String clientStatus = "unknown";
	public String clientIp = "0.0.0.0";
	/**
	 * Reads (of the settings or the network lists) that a connection in progress still takes;
	 * meanwhile the network lists answer locked, and after them the device reports connected.
	 */
	public int connectingReads;
	/** How many reads of ?group=scan a scan takes; until then they answer scanning. */
	public int scanPolls = 1;
	/** The error the firmware stored last, reported as storederror; null reports none. */
	public String errorDescription;
	public String errorFile = "main.c";
	public int errorLine;
	/** When the error was stored, in seconds since 1970. */
	public long errorTime;
	/** Restarts done because a post allowed one (restart=allowed) and changed the WiFi network. */
	public int restarts;
	public String batteryStatus = "high";
	public int batteryVoltage = 4000;
	public boolean cardMounted = true;
	/** Reports no free space and answers uploads and copies with 507. */
	public boolean cardFull;
	/** Reports the card read-only (readonly="true") and refuses uploads and copies with 403. */
	public boolean cardReadOnly;
	public String appVersion = "0";
	public int featureSecurity = 1;
	public int featureFirmwareUpdate = 1;
	public int featureRestart = 1;
	/** Networks a scan finds; GET ?group=scan reports them once a scan was started. */
	public final List<Network> scanResults = new CopyOnWriteArrayList<Network>();
	public final List<Network> savedNetworks = new CopyOnWriteArrayList<Network>();
	public int maxSavedNetworks = 8;
	public boolean scanStarted;
	private int _scanPollsLeft;
	/** The last image put to /settings.xml?group=firmware. */
	public byte[] firmwareImage;
	/** Served as /static/licenses.txt. */
	public File licenseFile = new File("stubs/com/lorberia/standin/licenses.txt");

	private final File _root;
	private final String _host;
	private final HttpServer _server;
	private final ExecutorService _executor;
	private final SecureRandom _random = new SecureRandom();

	/**
	 * Starts serving the folder at once on host and port; port 0 picks a free one.
	 */
	public StandInDevice(File root, String host, int port) throws IOException
	{
		_root = root.getAbsoluteFile();
		_host = host;
		_server = HttpServer.create(new InetSocketAddress(host, port), 0);
		_executor = Executors.newCachedThreadPool();
		_server.setExecutor(_executor);
		_server.createContext("/", this::handle);
		_server.start();
	}

	public static void main(String[] args) throws IOException
	{
		StandInDevice device = new StandInDevice(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.2",
				args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("Stand-in device on http://" + device.getHost() + ":" + device.getPort() + "/");
	}

	public String getHost()
	{
		return _host;
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Turns on home-network login (auth=all) with the given password for the current SSID. */
	public synchronized void setHomePassword(String password)
	{
		auth = "all";
		authHash = md5(("owner:" + ssid + ":" + password).getBytes(LATIN1));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String path = decodePath(exchange.getRequestURI().getRawPath());
			String query = exchange.getRequestURI().getRawQuery();

			if(path.equals("/settings.xml") && method.equals("GET"))
				send(exchange, 200, "text/xml; charset=utf-8", getSettings(query).getBytes(UTF8));
			else if(path.equals("/static/licenses.txt") && method.equals("GET"))
				sendLicense(exchange);
			else if(!isAuthorized(exchange))
				challenge(exchange);
			else if(path.equals("/settings.xml") && method.equals("POST"))
				send(exchange, 200, "text/xml", postSettings(exchange.getRequestBody().readAllBytes()).getBytes(UTF8));
			else if(path.equals("/settings.xml") && method.equals("PUT") && "group=firmware".equals(query))
			{
				firmwareImage = exchange.getRequestBody().readAllBytes();
				send(exchange, 200, "text/xml", STATUS_OK.getBytes(UTF8));
			}
			else if(path.equals("/files") || path.startsWith("/files/"))
				handleFile(exchange, method, path.substring("/files".length()));
			else
				send(exchange, 404, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(exchange.getResponseCode() == -1)
				send(exchange, 500, null, null);
		}
		finally
		{
			exchange.close();
		}
	}

	// Settings

	private synchronized String getSettings(String query) throws IOException
	{
		if("connecting".equals(clientStatus) && connectingReads-- <= 0)
		{
			clientStatus = "connected";
			clientIp = _host;
		}
		if(("group=scan".equals(query) || "group=saved".equals(query)) && "connecting".equals(clientStatus))
			return STATUS_LOCKED;
		if("group=scan".equals(query))
			return !scanStarted ? STATUS_NONE : _scanPollsLeft-- > 0 ? STATUS_SCANNING : networkList(scanResults);
		if("group=saved".equals(query))
			return networkList(savedNetworks);

		// The SDK reads the SSID's characters back as ISO-8859-15 bytes and decodes those as UTF-8.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>");
		element(xml, "ssid", new String(ssid.getBytes(UTF8), "ISO-8859-15"));
		element(xml, "version", version);
		element(xml, "numericversion", numericVersion);
		element(xml, "model", model);
		element(xml, "buildmodel", buildModel);
		element(xml, "serial", serial);
		element(xml, "hostname", hostname);
		// security comes before features, which has a child of the same name.
		element(xml, "security", security);
		if(wifiKey != null)
			element(xml, "wpapsk", md5(wifiKey.getBytes(LATIN1)));
		element(xml, "auth", auth);
		if(authHash != null)
			element(xml, "authhash", md5(authHash.getBytes(LATIN1)));
		element(xml, "channel", channel);
		element(xml, "timeout", timeout);
		xml.append("<sidelink enabled=\"").append(sidelink).append("\"/>");
		xml.append("<ap enabled=\"").append(ap).append("\" clients=\"").append(apClients).append("\"/>");
		if(clientSsid != null)
		{
			xml.append("<client ssid=\"").append(escape(clientSsid)).append("\" status=\"").append(clientStatus)
					.append("\" ip=\"").append(clientIp).append("\"/>");
		}
		if(errorDescription != null)
		{
			xml.append("<storederror description=\"").append(escape(errorDescription)).append("\" file=\"").append(escape(errorFile))
					.append("\" line=\"").append(errorLine).append("\" version=\"").append(numericVersion)
					.append("\" address=\"0\" pc=\"0\" timestamp=\"").append(errorTime).append("\"/>");
		}
		xml.append("<battery status=\"").append(batteryStatus).append("\" voltage=\"").append(batteryVoltage).append("\"/>");
		xml.append("<card status=\"").append(cardMounted ? "mounted" : "none")
				.append("\" format=\"FAT32\" label=\"CARD\" serial=\"0001\" path=\"/files\" free=\"")
				.append(cardFull ? 0 : _root.getUsableSpace()).append("\" total=\"").append(_root.getTotalSpace())
				.append("\" blocksize=\"1\"").append(cardReadOnly ? " readonly=\"true\"/>" : "/>");
		xml.append("<appversion>");
		element(xml, "android", appVersion);
		xml.append("</appversion><features>");
		element(xml, "security", featureSecurity);
		element(xml, "firmwareupdate", featureFirmwareUpdate);
		element(xml, "restart", featureRestart);
		xml.append("</features></settings>\n");
		return xml.toString();
	}

	private String networkList(List<Network> networks) throws IOException
	{
		StringBuilder xml = new StringBuilder("<networks>");
		for(Network network : networks)
		{
			xml.append("<ssid name=\"").append(URLEncoder.encode(network.name, "ISO-8859-15"))
					.append("\" security=\"").append(network.security).append("\" rssi=\"").append(network.rssi)
					.append("\" connected=\"").append(network.name.equals(clientSsid) ? "connected" : "no").append("\"/>");
		}
		return xml.append("</networks>").toString();
	}

	private synchronized String postSettings(byte[] body)
	{
		// Values arrive as ISO-8859-1 byte strings; names are UTF-8 bytes inside them.
		Map<String, String> form = new LinkedHashMap<String, String>();
		for(String pair : new String(body, LATIN1).split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), LATIN1), URLDecoder.decode(pair.substring(eq + 1), LATIN1));
		}

		String group = form.get("group");
		if("scan".equals(group))
		{
			scanStarted = true;
			_scanPollsLeft = scanPolls;
			return STATUS_OK;
		}
		if("saved".equals(group))
			return savedAction(form.get("action"), utf8(form.get("ssid")), form);

		// Changes to the WiFi network take a restart, which the device does when the post allows it.
		boolean restart = "allowed".equals(form.get("restart"))
				&& (form.containsKey("ssid") || form.containsKey("security") || form.containsKey("channel") || form.containsKey("ap"));
		if(form.containsKey("timeout"))
			timeout = Integer.parseInt(form.get("timeout"));
		if(form.containsKey("ap"))
			ap = Boolean.parseBoolean(form.get("ap"));
		if(form.containsKey("channel"))
			channel = Integer.parseInt(form.get("channel"));
		if(form.containsKey("sidelinken"))
			sidelink = Boolean.parseBoolean(form.get("sidelinken"));
		if(form.containsKey("ssid"))
			ssid = utf8(form.get("ssid"));
		if(form.containsKey("security"))
		{
			security = form.get("security");
			wifiKey = security.equals("none") ? null : form.get("password");
		}
		if(form.containsKey("auth"))
		{
			auth = form.get("auth");
			authHash = auth.equals("all") ? form.get("authhash").toLowerCase(Locale.US) : null;
		}
		if(restart)
			restarts++;
		return restart ? STATUS_OK_RESTART : STATUS_OK;
	}

	private String savedAction(String action, String name, Map<String, String> form)
	{
		Network saved = null;
		for(Network network : savedNetworks)
		{
			if(network.name.equals(name))
				saved = network;
		}

		if("save".equals(action))
		{
			if(saved != null)
				return STATUS_DUPLICATE;
			if(savedNetworks.size() >= maxSavedNetworks)
				return STATUS_FULL;

			Network network = new Network(name, form.get("security"), 0);
			network.password = form.get("password");
			for(Network found : scanResults)
			{
				if(found.name.equals(name))
					network.rssi = found.rssi;
			}
			savedNetworks.add(network);
			return STATUS_OK;
		}
		if(saved == null)
			return STATUS_NOT_FOUND;
		if("delete".equals(action))
		{
			savedNetworks.remove(saved);
			if(name.equals(clientSsid))
				clientSsid = null;
			return STATUS_OK;
		}
		if("connect".equals(action))
		{
			clientSsid = name;
			clientStatus = "connecting";
			clientIp = "0.0.0.0";
			connectingReads = 2;
			return STATUS_OK;
		}
		return STATUS_NOT_FOUND;
	}

	private void sendLicense(HttpExchange exchange) throws IOException
	{
		if(licenseFile.isFile())
			send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(licenseFile.toPath()));
		else
			send(exchange, 404, null, null);
	}

	// Login: Digest with realm = SSID, so HA1 is the stored authhash; Basic is accepted too.

	private synchronized boolean isAuthorized(HttpExchange exchange)
	{
		if(!"all".equals(auth) || authHash == null)
			return true;

		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if(header == null)
			return false;

		if(header.regionMatches(true, 0, "Basic ", 0, 6))
		{
			String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), LATIN1).split(":", 2);
			return login.length == 2 && login[0].equals("owner")
					&& md5(("owner:" + ssid + ":" + login[1]).getBytes(LATIN1)).equals(authHash);
		}
		if(header.regionMatches(true, 0, "Digest ", 0, 7))
		{
			Map<String, String> params = new HashMap<String, String>();
			Matcher matcher = PARAM.matcher(header.substring(7));
			while(matcher.find())
				params.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));

			String ha2 = md5((exchange.getRequestMethod() + ":" + params.get("uri")).getBytes(LATIN1));
			String expected = params.get("qop") == null
					? authHash + ":" + params.get("nonce") + ":" + ha2
					: authHash + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":"
							+ params.get("qop") + ":" + ha2;
			return "owner".equals(params.get("username")) && md5(expected.getBytes(LATIN1)).equals(params.get("response"));
		}
		return false;
	}

	private void challenge(HttpExchange exchange) throws IOException
	{
		// The body was already invited by 100-continue; read it so the client sees the answer.
		exchange.getRequestBody().readAllBytes();
		byte[] nonce = new byte[16];
		_random.nextBytes(nonce);
		exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + ssid + "\", qop=\"auth\", nonce=\""
				+ String.format("%032x", new BigInteger(1, nonce)) + "\", algorithm=MD5");
		exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + ssid + "\"");
		send(exchange, 401, null, null);
	}

	// WebDAV under /files

	private void handleFile(HttpExchange exchange, String method, String path) throws IOException
	{
		File file = resolve(path);
		if(file == null)
		{
			send(exchange, 403, null, null);
			return;
		}

		switch(method)
		{
			case "PROPFIND":
				propFind(exchange, file, path);
				break;
			case "GET":
			case "HEAD":
				get(exchange, file, method.equals("HEAD"));
				break;
			case "PUT":
				put(exchange, file);
				break;
			case "DELETE":
				send(exchange, file.exists() && delete(file) ? 204 : 404, null, null);
				break;
			case "MKCOL":
				send(exchange, file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500, null, null);
				break;
			case "MOVE":
				move(exchange, file);
				break;
			case "COPY":
				copy(exchange, file);
				break;
			default:
				send(exchange, 405, null, null);
		}
	}

	private void propFind(HttpExchange exchange, File file, String path) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		if(!file.exists())
		{
			send(exchange, 404, null, null);
			return;
		}

		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : _host + ":" + getPort()) + "/files";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		// The SDK skips the first response, which is the collection itself.
		appendResponse(xml, base + (path.isEmpty() ? "/" : encodePath(path)), file);
		File[] children = file.listFiles();
		if(children != null)
		{
			Arrays.sort(children, Comparator.comparing(File::getName));
			for(File child : children)
				appendResponse(xml, base + encodePath(path + "/" + child.getName()), child);
		}
		xml.append("</D:multistatus>\n");
		send(exchange, 207, "text/xml; charset=utf-8", xml.toString().getBytes(UTF8));
	}

	private void appendResponse(StringBuilder xml, String href, File file) throws IOException
	{
		BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>");
		element(xml, "D:getlastmodified", HTTP_DATE.format(attributes.lastModifiedTime().toInstant()));
		element(xml, "D:creationdate", CREATION_DATE.format(attributes.creationTime().toInstant()));
		element(xml, "D:getcontentlength", file.isDirectory() ? 0 : file.length());
		element(xml, "D:getcontenttype", file.isDirectory() ? "text/directory" : contentType(file.getName()));
		xml.append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
		xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	private void get(HttpExchange exchange, File file, boolean headOnly) throws IOException
	{
		if(!file.isFile())
		{
			send(exchange, 404, null, null);
			return;
		}

		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if(range != null && range.startsWith("bytes=") && !headOnly)
		{
			String[] bounds = range.substring(6).trim().split("-", 2);
			if(bounds[0].isEmpty())
				start = Math.max(0, length - Long.parseLong(bounds[1]));
			else
				start = Long.parseLong(bounds[0]);
			if(bounds.length > 1 && !bounds[0].isEmpty() && !bounds[1].isEmpty())
				end = Math.min(end, Long.parseLong(bounds[1]));
			if(start >= length || start > end)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, null, null);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}

		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
		exchange.getResponseHeaders().set("ETag", "\"" + Long.toHexString(file.lastModified()) + "-" + Long.toHexString(length) + "\"");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if(headOnly)
		{
			exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}

		long count = end - start + 1;
		exchange.sendResponseHeaders(status, count > 0 ? count : -1);
		try(RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(start);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[65536];
			while(count > 0)
			{
				int read = in.read(buffer, 0, (int)Math.min(buffer.length, count));
				if(read < 0)
					break;
				out.write(buffer, 0, read);
				count -= read;
			}
		}
	}

	private void put(HttpExchange exchange, File file) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		if(cardFull || cardReadOnly || file.isDirectory() || !file.getParentFile().isDirectory())
		{
			in.readAllBytes();
			send(exchange, cardFull ? 507 : cardReadOnly ? 403 : file.isDirectory() ? 405 : 409, null, null);
			return;
		}

		// A resumed upload carries "Content-Range: bytes <start>-<last>/<length>" and the rest of the file.
		long offset = 0;
		String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
		if(contentRange != null)
		{
			Matcher matcher = Pattern.compile("bytes\\s+(\\d+)-").matcher(contentRange);
			if(matcher.find())
				offset = Long.parseLong(matcher.group(1));
		}

		boolean existed = file.exists();
		try(RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			out.seek(offset);
			byte[] buffer = new byte[65536];
			int read;
			while((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.setLength(out.getFilePointer());
		}
		send(exchange, existed ? 204 : 201, null, null);
	}

	/** The file a MOVE or COPY names in its Destination header, or null when it is not under /files/. */
	private File destination(HttpExchange exchange)
	{
		String destination = exchange.getRequestHeaders().getFirst("Destination");
		String path = destination == null ? null : decodePath(URI.create(destination).getRawPath());
		return path != null && path.startsWith("/files/") ? resolve(path.substring("/files".length())) : null;
	}

	private void move(HttpExchange exchange, File file) throws IOException
	{
		File target = destination(exchange);
		if(target == null)
			send(exchange, 400, null, null);
		else if(!file.exists())
			send(exchange, 404, null, null);
		else if(target.exists())
			send(exchange, 412, null, null);
		else if(!target.getParentFile().isDirectory())
			send(exchange, 409, null, null);
		else
		{
			Files.move(file.toPath(), target.toPath());
			send(exchange, 201, null, null);
		}
	}

	/**
	 * Copies a file or a folder with its content, not into itself (403); Overwrite: F keeps an
	 * existing target (412).
	 */
	private void copy(HttpExchange exchange, File file) throws IOException
	{
		File target = destination(exchange);
		boolean existed = target != null && target.exists();
		if(target == null)
			send(exchange, 400, null, null);
		else if(!file.exists())
			send(exchange, 404, null, null);
		else if(target.toPath().startsWith(file.toPath()))
			send(exchange, 403, null, null);
		else if(existed && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite")))
			send(exchange, 412, null, null);
		else if(!target.getParentFile().isDirectory())
			send(exchange, 409, null, null);
		else if(cardFull || cardReadOnly)
			send(exchange, cardFull ? 507 : 403, null, null);
		else
		{
			if(existed)
				delete(target);
			copy(file, target);
			send(exchange, existed ? 204 : 201, null, null);
		}
	}

	private static void copy(File file, File target) throws IOException
	{
		Files.copy(file.toPath(), target.toPath());
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
				copy(child, new File(target, child.getName()));
		}
	}

	private static boolean delete(File file)
	{
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
				delete(child);
		}
		return file.delete();
	}

	/** Maps a decoded path below /files to the folder; null if it would leave the folder. */
	private File resolve(String path)
	{
		Path root = _root.toPath().normalize();
		Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
		return resolved.startsWith(root) ? resolved.toFile() : null;
	}

	// Helpers

	/** Percent-decodes a raw path as UTF-8 ('+' stays a plus) and drops a trailing slash. */
	private static String decodePath(String rawPath)
	{
		String path = URLDecoder.decode(rawPath.replace("+", "%2B"), UTF8);
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String encodePath(String path)
	{
		StringBuilder result = new StringBuilder();
		for(byte b : path.getBytes(UTF8))
		{
			char c = (char)(b & 0xff);
			if(c == '/' || c < 128 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0))
				result.append(c);
			else
				result.append(String.format("%%%02X", b & 0xff));
		}
		return result.toString();
	}

	private static String contentType(String name)
	{
		String type = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		if(type == null)
			type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	private static String utf8(String latin1)
	{
		return latin1 == null ? null : new String(latin1.getBytes(LATIN1), UTF8);
	}

	private static void element(StringBuilder xml, String name, Object value)
	{
		xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
	}

	/** XML-escapes and writes every non-ASCII character as a character reference. */
	private static String escape(String text)
	{
		StringBuilder result = new StringBuilder();
		text.codePoints().forEach(c -> {
			if(c == '&' || c == '<' || c == '>' || c == '"' || c > 126)
				result.append("&#").append(c).append(';');
			else
				result.appendCodePoint(c);
		});
		return result.toString();
	}

	private static String md5(byte[] data)
	{
		try
		{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		if(contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if(body != null && body.length > 0)
			exchange.getResponseBody().write(body);
	}
}
