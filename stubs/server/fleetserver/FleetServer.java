/*
 * Stand-in for the servers the ambameter app talks to, which are not available here: the fleet
 * server (its HTTP endpoints, built by util.RouteUrlBuilder, and its TCP port, which
 * DataSendService sends its packets to), a Google-Directions-style directions service, an
 * OSRM-style route service and a reverse geocoder. JDK only; state in memory, loaded from
 * stubs/server/fleet-data.txt. Written from the app's callers and parsers, not from the real
 * services.
 *
 * Run:   java stubs/server/fleetserver/FleetServer.java [httpPort] [tcpPort] [appVersion]
 * Tests: FleetServer server = FleetServer.start(0, 0);  (free loopback ports)
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FleetServer {

	/** The keys of a booking row, in the order BookingListTask and SelfBookingTask read them. */
	static final List<String> ROW_KEYS = Arrays.asList("BookingID", "CustomerName", "CustomerNo",
			"FromPlace", "ToPlace", "DriverDistance", "CustomerLat", "CustomerLong", "CarType",
			"TariffType", "MinKm", "DayStartFare", "AddtDayFare", "AddtNightFare", "WaitingFare",
			"Amount", "Hours", "KMs", "CouponCode", "RideCharge", "Landmark", "AddtHours", "DriverBatta");
	static final List<String> FARE_KEYS = Arrays.asList("MinKm", "DayStartFare", "AddtDayFare",
			"AddtNightFare", "WaitingFare", "RideCharge", "AddtHours", "DriverBatta");
	/** The sign-in reply's fields 1-21 (field 0 is the code, field 7/8 the TCP address). */
	static final List<String> LOGIN_KEYS = Arrays.asList("DriverOID", "UserOID", "CompanyID",
			"DriverName", "DriverMobileNo", "VehicleNo", "TcpIp", "TcpPort", "imei", "OrganzId",
			"TokenID", "DriverPhoto", "Maptype", "Metertype", "Cartype", "companyname", "AMBATAXI",
			"Email", "Buttons", "languages", "assignBooking");

	/** A packet received over TCP: fields.get(0) is its code ("01".."07"). */
	public static final class Packet {
		public final String code, imei, line;
		public final List<String> fields;

		Packet(String line, List<String> fields) {
			this.line = line;
			this.fields = Collections.unmodifiableList(fields);
			this.code = fields.get(0);
			int imeiAt = code.equals("07") ? 1 : code.equals("06") ? -1 : 2;
			this.imei = imeiAt > 0 && fields.size() > imeiAt ? fields.get(imeiAt) : "";
		}

		public String field(int i) {
			return i < fields.size() ? fields.get(i) : "";
		}

		@Override
		public String toString() {
			return line;
		}
	}

	/** A booking: its row, and what drivers did with it. */
	static final class Booking {
		final Map<String, String> row = new LinkedHashMap<>();
		final List<String> drivers = new ArrayList<>();
		final List<Map<String, String>> packageRows = new ArrayList<>();
		final Map<String, String> rejections = new LinkedHashMap<>();
		String status = "open", acceptedBy = "", tripId = "";
	}

	/** A connected device. */
	final class Device {
		final Socket socket;
		String imei = "";
		boolean replyPending;

		Device(Socket socket) {
			this.socket = socket;
		}

		synchronized void write(String frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			replyPending = true;
		}
	}

	private final Map<String, String> settings = new HashMap<>();
	private final Map<String, String> defaults = new HashMap<>();
	private final List<Map<String, String>> drivers = new ArrayList<>();
	private final Map<String, Booking> bookings = new LinkedHashMap<>();
	private final List<Map<String, String>> packages = new ArrayList<>();
	private final List<Map<String, String>> tariffs = new ArrayList<>();
	private final List<Map<String, String>> places = new ArrayList<>();
	private final List<Map<String, String>> recharges = new ArrayList<>();
	private final List<Map<String, String>> trips = new ArrayList<>();
	private final List<Packet> packets = new ArrayList<>();
	private final List<Device> devices = new ArrayList<>();
	private final Map<String, Deque<String>> outbox = new HashMap<>();
	private int appVersion = 1;
	private long nextTripId = 5001;
	private int nextBookingId = 1, nextDriverOid = 1, nextUserOid = 1;
	private HttpServer http;
	private ServerSocket tcp;
	private ExecutorService executor;

	public static void main(String[] args) throws IOException {
		FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		if (args.length > 2) {
			server.setAppVersion(Integer.parseInt(args[2]));
		}
		System.out.println("FleetServer: http://127.0.0.1:" + server.httpPort() + " tcp 127.0.0.1:"
				+ server.tcpPort() + " app version " + server.appVersion());
	}

	/** Starts on the given loopback ports (0 = any free port) with the default data file. */
	public static FleetServer start(int httpPort, int tcpPort) throws IOException {
		return start(httpPort, tcpPort, Paths.get(System.getProperty("fleet.data",
				"stubs/server/fleet-data.txt")));
	}

	public static FleetServer start(int httpPort, int tcpPort, Path dataFile) throws IOException {
		FleetServer server = new FleetServer();
		server.load(dataFile);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "fleet-server");
			t.setDaemon(true);
			return t;
		});
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(server.executor);
		server.http.start();
		server.tcp = new ServerSocket(tcpPort, 50, loopback);
		server.executor.execute(server::acceptDevices);
		return server;
	}

	public void stop() {
		http.stop(0);
		try {
			tcp.close();
		} catch (IOException ignored) {
		}
		synchronized (this) {
			for (Device d : devices) {
				try {
					d.socket.close();
				} catch (IOException ignored) {
				}
			}
		}
		executor.shutdownNow();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	/** The value for the "ambameter.server" setting. */
	public String baseUrl() {
		return "http://127.0.0.1:" + httpPort();
	}

	public synchronized void setAppVersion(int version) {
		appVersion = version;
	}

	public synchronized int appVersion() {
		return appVersion;
	}

	// ---- data file ----

	private void load(Path file) throws IOException {
		int maxBooking = 0, maxDriver = 0, maxUser = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|", -1);
			Map<String, String> e = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				e.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			switch (parts[0]) {
				case "setting": settings.putAll(e); break;
				case "defaults": defaults.putAll(e); break;
				case "driver":
					drivers.add(e);
					maxDriver = Math.max(maxDriver, Integer.parseInt(e.get("DriverOID")));
					maxUser = Math.max(maxUser, Integer.parseInt(e.get("UserOID")));
					break;
				case "booking":
					Booking b = new Booking();
					b.drivers.addAll(Arrays.asList(e.remove("drivers").split(",")));
					b.row.putAll(e);
					bookings.put(e.get("BookingID"), b);
					maxBooking = Math.max(maxBooking, Integer.parseInt(e.get("BookingID")));
					break;
				case "packrow": bookings.get(e.remove("BookingID")).packageRows.add(e); break;
				case "package": packages.add(e); break;
				case "tariff": tariffs.add(e); break;
				case "place": places.add(e); break;
				case "recharge": recharges.add(e); break;
				default: throw new IOException("Unknown entry in " + file + ": " + line);
			}
		}
		nextBookingId = maxBooking + 1;
		nextDriverOid = maxDriver + 1;
		nextUserOid = maxUser + 1;
	}

	// ---- state read-back for tests ----

	/** Every packet received, in order. */
	public synchronized List<Packet> packets() {
		return new ArrayList<>(packets);
	}

	/** The packets received with the code ("01" status, "02" location, "03" panic, ...). */
	public synchronized List<Packet> packets(String code) {
		List<Packet> found = new ArrayList<>();
		for (Packet p : packets) {
			if (p.code.equals(code)) {
				found.add(p);
			}
		}
		return found;
	}

	/** Waits until at least count packets of the code have arrived; returns those there are. */
	public synchronized List<Packet> awaitPackets(String code, int count, long timeoutMillis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (packets(code).size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return packets(code);
	}

	/**
	 * A booking's row with its state: "status" (open, accepted, completed, cancelled),
	 * "acceptedBy", "tripId", "rejectedBy" (driver OIDs) and "rejectReason" (the last one given);
	 * null when there is no such booking.
	 */
	public synchronized Map<String, String> booking(String bookingId) {
		Booking b = bookings.get(bookingId);
		if (b == null) {
			return null;
		}
		Map<String, String> m = new LinkedHashMap<>(b.row);
		m.put("drivers", String.join(",", b.drivers));
		m.put("status", b.status);
		m.put("acceptedBy", b.acceptedBy);
		m.put("tripId", b.tripId);
		m.put("rejectedBy", String.join(",", b.rejections.keySet()));
		List<String> reasons = new ArrayList<>(b.rejections.values());
		m.put("rejectReason", reasons.isEmpty() ? "" : reasons.get(reasons.size() - 1));
		return m;
	}

	/** The drivers (user, password, imei and the sign-in fields), registered ones included. */
	public synchronized List<Map<String, String>> drivers() {
		return copies(drivers);
	}

	/** Trips the server opened (accept, manual and self booking): TripID, BookingID, DriverOID, IMEI. */
	public synchronized List<Map<String, String>> trips() {
		return copies(trips);
	}

	private static List<Map<String, String>> copies(List<Map<String, String>> list) {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> m : list) {
			copy.add(new LinkedHashMap<>(m));
		}
		return copy;
	}

	public synchronized boolean isConnected(String imei) {
		return device(imei) != null;
	}

	// ---- TCP ----

	/**
	 * Queues a line ("msg,1,text", "ann,text", "cnl,<bookingOid>") for the device with the IMEI.
	 * The app reads what has arrived right after each packet it sends, so each line goes out alone:
	 * at once when nothing unread is pending on the socket, otherwise as the reply to the device's
	 * next packet. Returns true when it was written at once.
	 */
	public synchronized boolean push(String imei, String line) {
		outbox.computeIfAbsent(imei, k -> new ArrayDeque<>()).add(line);
		Device d = device(imei);
		if (d != null && !d.replyPending) {
			return send(d, outbox.get(imei).poll());
		}
		return false;
	}

	/** Cancels a booking and pushes "cnl,<bookingOid>" to the driver who accepted it. */
	public synchronized boolean cancelBooking(String bookingId) {
		Booking b = bookings.get(bookingId);
		if (b == null) {
			return false;
		}
		b.status = "cancelled";
		Map<String, String> driver = find(drivers, "DriverOID", b.acceptedBy);
		if (driver != null) {
			push(driver.get("imei"), "cnl," + bookingId);
		}
		return true;
	}

	/** A new open booking with the row's fields under the next free BookingID, offered to the drivers; returns its id. */
	public synchronized String offer(Map<String, String> row, String... driverOids) {
		Booking b = new Booking();
		for (String key : ROW_KEYS) {
			b.row.put(key, row.get(key));
		}
		b.row.put("BookingID", String.valueOf(nextBookingId++));
		b.drivers.addAll(Arrays.asList(driverOids));
		bookings.put(b.row.get("BookingID"), b);
		return b.row.get("BookingID");
	}

	private Device device(String imei) {
		for (Device d : devices) {
			if (d.imei.equalsIgnoreCase(imei) && !d.socket.isClosed()) {
				return d;
			}
		}
		return null;
	}

	private boolean send(Device d, String frame) {
		try {
			d.write(frame);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void acceptDevices() {
		while (!tcp.isClosed()) {
			try {
				Device d = new Device(tcp.accept());
				synchronized (this) {
					devices.add(d);
				}
				executor.execute(() -> readDevice(d));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readDevice(Device d) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(d.socket.getInputStream(),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					received(d, line.trim());
				}
			}
		} catch (IOException ignored) {
		} finally {
			synchronized (this) {
				devices.remove(d);
			}
		}
	}

	/**
	 * Stores a packet ("##code,fields...[,@@]") and answers with one line: a queued push first,
	 * else "vehst,<OID>" for a status (01) or location (02) row, whose OID is its last field.
	 */
	synchronized void received(Device d, String line) {
		String body = line.startsWith("##") ? line.substring(2) : line;
		if (body.endsWith("@@")) {
			body = body.substring(0, body.length() - 2);
		}
		List<String> fields = new ArrayList<>(Arrays.asList(body.split(",", -1)));
		if (fields.size() > 1 && fields.get(fields.size() - 1).isEmpty()) {
			fields.remove(fields.size() - 1);
		}
		Packet p = new Packet(line, fields);
		packets.add(p);
		if (!p.imei.isEmpty()) {
			d.imei = p.imei;
		}
		if (p.code.equals("05")) {
			Booking b = bookings.get(p.field(11));
			if (b != null && b.status.equals("accepted")) {
				b.status = "completed";
			}
		}
		d.replyPending = false;
		Deque<String> queued = outbox.get(d.imei);
		if (queued != null && !queued.isEmpty()) {
			send(d, queued.poll());
		} else if (p.code.equals("01") || p.code.equals("02")) {
			send(d, "vehst," + fields.get(fields.size() - 1));
		}
		notifyAll();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String reply;
		synchronized (this) {
			reply = answer(ex.getRequestURI().getPath(), q);
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (IllegalArgumentException | IOException ignored) {
				}
				q.put(name, value);
			}
		}
		return q;
	}

	/** The reply body for a request; "" for an empty body, null for an unknown path. */
	String answer(String path, Map<String, String> q) {
		switch (path) {
			case "/appversion":
				return quoted("{\"Table\":[{\"DriverAppVersion\":\"" + appVersion + "\"}]}");
			case "/login": return "{\"TaxiDriverLoginResult\":\"" + esc(login(q)) + "\"}";
			case "/register": return "{\"TaxiRegistrationResult\":\"" + esc(register(q)) + "\"}";
			case "/bookings": return bookingList(q.get("driver"));
			case "/accept": return quoted(accept(q));
			case "/reject": return "{\"RejectDriverBookingsResult\":\"" + reject(q) + "\"}";
			case "/packages": return packageList(q.get("carType"));
			case "/book": return "{\"SelfDriverBookingTempResult\":\"" + esc(book(q)) + "\"}";
			case "/trips": return tripHistory(q.get("driver"));
			case "/balance": return balance(q.get("driver"));
			case "/directions": return directions(point(q.get("origin")), point(q.get("destination")));
			case "/route": return route(point(q.get("origin")), point(q.get("destination")));
			case "/geocode": return geocode(point(q.get("latlng")));
			case "/push": return push(q.get("imei"), q.get("line")) ? "sent" : "queued";
			case "/cancel": return cancelBooking(q.get("booking")) ? "cancelled" : "no such booking";
			case "/packets":
				StringBuilder all = new StringBuilder();
				for (Packet p : packets) {
					all.append(p.line).append('\n');
				}
				return all.toString();
			default: return null;
		}
	}

	/** Code 0: wrong user or password; 3: IMEI not registered; 2: IMEI of another driver; 1: OK. */
	private String login(Map<String, String> q) {
		Map<String, String> d = find(drivers, "user", q.get("user"));
		if (d == null || !d.get("password").equals(q.get("password"))) {
			return "0";
		}
		Map<String, String> owner = find(drivers, "imei", q.get("imei"));
		if (owner == null) {
			return "3";
		}
		if (owner != d) {
			return "2";
		}
		StringBuilder reply = new StringBuilder("1");
		for (String key : LOGIN_KEYS) {
			String value = key.equals("TcpIp") ? "127.0.0.1"
					: key.equals("TcpPort") ? String.valueOf(tcpPort()) : d.get(key);
			reply.append('~').append(value == null ? "" : value);
		}
		return reply.toString();
	}

	/** "1" registered; "0~<imei>" when the IMEI is already registered; "0~-" for a bad form. */
	private String register(Map<String, String> q) {
		String imei = q.getOrDefault("imei", "");
		if (find(drivers, "imei", imei) != null) {
			return "0~" + imei;
		}
		String user = q.getOrDefault("user", "");
		if (imei.isEmpty() || user.isEmpty() || q.getOrDefault("password", "").isEmpty()
				|| find(drivers, "user", user) != null) {
			return "0~-";
		}
		Map<String, String> d = new LinkedHashMap<>();
		d.put("user", user);
		d.put("password", q.get("password"));
		d.put("imei", imei);
		d.put("DriverOID", String.valueOf(nextDriverOid++));
		d.put("UserOID", String.valueOf(nextUserOid++));
		d.put("TokenID", "tok" + d.get("DriverOID"));
		d.putAll(defaults);
		d.put("DriverName", q.getOrDefault("name", ""));
		d.put("DriverMobileNo", q.getOrDefault("mobile", ""));
		d.put("VehicleNo", q.getOrDefault("vehicle", ""));
		d.put("Cartype", q.getOrDefault("size", "1"));
		d.put("Email", q.getOrDefault("email", ""));
		for (String key : new String[] {"phone", "validFrom", "validTo", "expiry", "experience", "address"}) {
			d.put(key, q.getOrDefault(key, ""));
		}
		drivers.add(d);
		return "1";
	}

	/** The driver's open bookings that he has not rejected; an empty body when there are none. */
	private String bookingList(String driverOid) {
		List<String> rows = new ArrayList<>();
		for (Booking b : bookings.values()) {
			if (b.status.equals("open") && b.drivers.contains(driverOid)
					&& !b.rejections.containsKey(driverOid)) {
				rows.add(json(b.row, ROW_KEYS));
			}
		}
		return rows.isEmpty() ? "" : quoted(table("Table", rows));
	}

	/** "1~tripId", or "{Table of package rows}~tripId" for flag "1"; "2~0" taken; "0~0" unknown. */
	private String accept(Map<String, String> q) {
		Booking b = bookings.get(q.get("booking"));
		String driverOid = q.get("driver");
		if (b == null || !b.drivers.contains(driverOid)) {
			return "0~0";
		}
		if (!b.status.equals("open")) {
			return "2~0";
		}
		b.status = "accepted";
		b.acceptedBy = driverOid;
		b.tripId = openTrip(b, driverOid, q.get("imei"));
		if ("1".equals(q.get("flag")) && !b.packageRows.isEmpty()) {
			List<String> rows = new ArrayList<>();
			for (Map<String, String> row : b.packageRows) {
				rows.add(json(row, row.keySet()));
			}
			return table("Table", rows) + "~" + b.tripId;
		}
		return "1~" + b.tripId;
	}

	/** "1" rejected (the reason is kept), "2" already accepted, "0" no such booking. */
	private String reject(Map<String, String> q) {
		Booking b = bookings.get(q.get("booking"));
		if (b == null) {
			return "0";
		}
		if (!b.status.equals("open")) {
			return "2";
		}
		b.rejections.put(q.getOrDefault("driver", ""), q.getOrDefault("reason", ""));
		return "1";
	}

	private String openTrip(Booking b, String driverOid, String imei) {
		Map<String, String> trip = new LinkedHashMap<>();
		trip.put("TripID", String.valueOf(nextTripId++));
		trip.put("BookingID", b.row.get("BookingID"));
		trip.put("DriverOID", driverOid);
		trip.put("IMEI", imei == null ? "" : imei);
		trips.add(trip);
		return trip.get("TripID");
	}

	/** The car type's packages, or "0" when it has none. */
	private String packageList(String carType) {
		List<String> rows = new ArrayList<>();
		for (Map<String, String> p : packages) {
			if (p.get("Cartype").equals(carType)) {
				rows.add(json(p, p.keySet()));
			}
		}
		return quoted(rows.isEmpty() ? "0" : table("Table", rows));
	}

	/**
	 * A manual ("self" 0) or self ("self" 1) booking: creates the booking, accepted by the driver,
	 * with the fares of its car and tariff type, and its trip. "1~tripId~{Table}", or "0~0~" when
	 * the driver or the tariff is unknown.
	 */
	private String book(Map<String, String> q) {
		String driverOid = q.get("driver");
		String carType = q.get("carType"), tariffType = q.get("bookingType");
		Map<String, String> tariff = null;
		for (Map<String, String> t : tariffs) {
			if (t.get("CarType").equals(carType) && t.get("TariffType").equals(tariffType)) {
				tariff = t;
			}
		}
		if (find(drivers, "DriverOID", driverOid) == null || tariff == null) {
			return "0~0~";
		}
		double lat = number(q.get("lat")), lng = number(q.get("lng"));
		String pickup = placeText(q.get("pickup"));
		if (pickup.isEmpty() || pickup.equals("null")) {
			Map<String, String> near = nearestPlace(new double[] {lat, lng});
			pickup = near == null ? "" : near.get("address");
		}
		Booking b = new Booking();
		b.row.put("BookingID", String.valueOf(nextBookingId++));
		b.row.put("CustomerName", q.getOrDefault("name", "null"));
		b.row.put("CustomerNo", q.getOrDefault("mobile", "null"));
		b.row.put("FromPlace", pickup);
		b.row.put("ToPlace", placeText(q.getOrDefault("drop", "null")));
		b.row.put("DriverDistance", "0");
		b.row.put("CustomerLat", String.valueOf(lat));
		b.row.put("CustomerLong", String.valueOf(lng));
		b.row.put("CarType", carType);
		b.row.put("TariffType", tariffType);
		for (String key : FARE_KEYS) {
			b.row.put(key, tariff.get(key));
		}
		Map<String, String> pack = find(packages, "PackageTypeOID", q.get("packageId"));
		boolean packaged = tariffType.equals("2") && pack != null;
		b.row.put("Amount", packaged ? pack.get("Amount") : "0");
		b.row.put("Hours", packaged ? pack.get("Hours") : "0");
		b.row.put("KMs", packaged ? pack.get("KMs") : "0");
		b.row.put("CouponCode", "0");
		b.row.put("Landmark", "");
		b.drivers.add(driverOid);
		b.status = "accepted";
		b.acceptedBy = driverOid;
		bookings.put(b.row.get("BookingID"), b);
		b.tripId = openTrip(b, driverOid, q.get("imei"));
		trips.get(trips.size() - 1).put("Self", q.getOrDefault("self", ""));
		return "1~" + b.tripId + "~" + table("Table", Collections.singletonList(json(b.row, ROW_KEYS)));
	}

	/** Undoes the app's escaping of places in URLs ("/" -> "~", "&" -> "$", ":" -> "$$"). */
	private static String placeText(String s) {
		return s == null ? "" : s.replace("$$", ":").replace("$", "&").replace("~", "/");
	}

	/** The trip-end packets (05) of the driver, by his IMEI or his user OID. */
	private List<Packet> endedTrips(Map<String, String> driver) {
		List<Packet> ended = new ArrayList<>();
		for (Packet p : packets) {
			if (p.code.equals("05") && (p.imei.equals(driver.get("imei"))
					|| p.field(18).equals(driver.get("UserOID")))) {
				ended.add(p);
			}
		}
		return ended;
	}

	/** The driver's ended trips; an empty body when there are none. */
	private String tripHistory(String driverOid) {
		Map<String, String> driver = find(drivers, "DriverOID", driverOid);
		List<String> rows = new ArrayList<>();
		if (driver != null) {
			for (Packet p : endedTrips(driver)) {
				Date at = tripDate(p);
				Map<String, String> row = new LinkedHashMap<>();
				row.put("TripID", p.field(1));
				row.put("Amount", money(number(p.field(8))));
				row.put("Distance", p.field(7));
				row.put("Duration", p.field(6));
				row.put("BookingID", p.field(11));
				row.put("Date", format("MM/dd/yyyy hh:mm:ss a", at));
				row.put("Time", format("HH:mm", at));
				rows.add(json(row, row.keySet()));
			}
		}
		return rows.isEmpty() ? "" : quoted(table("Table", rows));
	}

	/**
	 * "<balance>##<movements>": {"Table":[{PayAmount}]} and {"Table1":[{PaymentDate, PayAmount,
	 * WalletTypeID}]}, each "0" when empty. Recharges are type "R"; each ended trip deducts the
	 * commission share of its fare as type "S".
	 */
	private String balance(String driverOid) {
		Map<String, String> driver = find(drivers, "DriverOID", driverOid);
		List<Object[]> moves = new ArrayList<>();
		if (driver != null) {
			for (Map<String, String> r : recharges) {
				if (r.get("DriverOID").equals(driverOid)) {
					moves.add(new Object[] {parse("MM/dd/yyyy hh:mm:ss a", r.get("PaymentDate")),
							number(r.get("PayAmount")), "R"});
				}
			}
			double share = number(settings.getOrDefault("commissionPercent", "10")) / 100;
			for (Packet p : endedTrips(driver)) {
				moves.add(new Object[] {tripDate(p), Math.round(number(p.field(8)) * share * 100) / 100.0, "S"});
			}
		}
		moves.sort((a, b) -> ((Date) a[0]).compareTo((Date) b[0]));
		double balance = 0;
		List<String> rows = new ArrayList<>();
		for (Object[] m : moves) {
			double amount = (Double) m[1];
			balance += m[2].equals("S") ? -amount : amount;
			Map<String, String> row = new LinkedHashMap<>();
			row.put("PaymentDate", format("MM/dd/yyyy hh:mm:ss a", (Date) m[0]));
			row.put("PayAmount", money(amount));
			row.put("WalletTypeID", (String) m[2]);
			rows.add(json(row, row.keySet()));
		}
		if (rows.isEmpty()) {
			return quoted("0##0");
		}
		String total = "{\"Table\":[{\"PayAmount\":\"" + money(balance) + "\"}]}";
		return quoted(total + "##" + table("Table1", rows));
	}

	private static Date tripDate(Packet p) {
		Date at = parse("yyyy-M-d HH:mm:ss", p.field(3) + " " + p.field(4));
		return at == null ? new Date() : at;
	}

	// ---- directions, route, geocode ----

	/** Google Directions JSON: a straight line of points, its haversine length as "12.3 km". */
	private String directions(double[] from, double[] to) {
		if (from == null || to == null) {
			return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		double km = haversine(from, to);
		return "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + esc(encodePolyline(line(from, to)))
				+ "\"},\"legs\":[{\"distance\":{\"text\":\"" + String.format(Locale.US, "%.1f km", km)
				+ "\",\"value\":" + Math.round(km * 1000) + "}}]}],\"status\":\"OK\"}";
	}

	/** OSRM v4 shape with uncompressed geometry: {"route_geometry":[[lat,lng],...]}. */
	private String route(double[] from, double[] to) {
		if (from == null || to == null) {
			return "{\"status\":207,\"route_geometry\":[]}";
		}
		StringBuilder s = new StringBuilder("{\"status\":0,\"route_geometry\":[");
		List<double[]> points = line(from, to);
		for (int i = 0; i < points.size(); i++) {
			s.append(i == 0 ? "" : ",").append('[').append(round5(points.get(i)[0])).append(',')
					.append(round5(points.get(i)[1])).append(']');
		}
		return s.append("],\"route_summary\":{\"total_distance\":")
				.append(Math.round(haversine(from, to) * 1000)).append("}}").toString();
	}

	/** Google Geocoding JSON with the nearest named place's address. */
	private String geocode(double[] at) {
		Map<String, String> place = at == null ? null : nearestPlace(at);
		if (place == null) {
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		}
		return "{\"results\":[{\"formatted_address\":\"" + esc(place.get("address")) + "\"}],\"status\":\"OK\"}";
	}

	private Map<String, String> nearestPlace(double[] at) {
		Map<String, String> nearest = null;
		double best = Double.MAX_VALUE;
		for (Map<String, String> p : places) {
			double km = haversine(at, new double[] {number(p.get("lat")), number(p.get("lng"))});
			if (km < best) {
				best = km;
				nearest = p;
			}
		}
		return nearest;
	}

	/** Points from one end to the other, about every 200 m (at least the two ends, at most 101). */
	static List<double[]> line(double[] from, double[] to) {
		int steps = (int) Math.max(1, Math.min(100, Math.ceil(haversine(from, to) / 0.2)));
		List<double[]> points = new ArrayList<>();
		for (int i = 0; i <= steps; i++) {
			double f = (double) i / steps;
			points.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
		}
		return points;
	}

	/** The Google encoded polyline format, 1e5 precision. */
	static String encodePolyline(List<double[]> points) {
		StringBuilder s = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, s);
			encodeValue(lng - lastLng, s);
			lastLat = lat;
			lastLng = lng;
		}
		return s.toString();
	}

	private static void encodeValue(long delta, StringBuilder s) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			s.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		s.append((char) (v + 63));
	}

	/** Great-circle distance in km (earth radius 6371 km). */
	static double haversine(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	// ---- small helpers ----

	/** "lat,lng" -> {lat, lng}; null when it isn't two numbers. */
	private static double[] point(String s) {
		String[] parts = s == null ? new String[0] : s.split(",");
		try {
			return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()),
					Double.parseDouble(parts[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
		for (Map<String, String> m : list) {
			if (value != null && value.equals(m.get(key))) {
				return m;
			}
		}
		return null;
	}

	/** The number in a text such as "Rs.1,234.5"; 0 when there is none. */
	private static double number(String s) {
		try {
			return Double.parseDouble(s == null ? "" : s.replaceAll("[^0-9.\\-]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String round5(double v) {
		return String.format(Locale.US, "%.5f", v);
	}

	private static String format(String pattern, Date d) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d);
	}

	private static Date parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** A JSON string literal holding the text: the quoted, backslash-escaped replies. */
	static String quoted(String text) {
		return "\"" + esc(text) + "\"";
	}

	static String esc(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	static String json(Map<String, String> m, Iterable<String> keys) {
		StringBuilder s = new StringBuilder("{");
		for (String key : keys) {
			String value = m.get(key);
			s.append(s.length() > 1 ? "," : "").append('"').append(esc(key)).append("\":\"")
					.append(esc(value == null ? "" : value)).append('"');
		}
		return s.append('}').toString();
	}

	static String table(String name, List<String> rows) {
		return "{\"" + name + "\":[" + String.join(",", rows) + "]}";
	}
}
