/*
 * Stand-in for the credit union's mobile banking server, which can't be had here.
 * It answers each stack (stk=...) the app asks for from the files in stubs/server/data
 * and from the request; sessions, deposits and terms acceptance live in memory only.
 * From the project's root: java stubs/server/com/dralarex/server/MobileServer.java [port]
 */
package com.dralarex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MobileServer {
	static final Path DATA = Path.of("stubs/server/data");
	static final String HTML = "text/html; charset=UTF-8";
	static final String NO_PLACE = "<LocationFindResp><RESULT><ERROR>Please enter a city and state or a zip code.</ERROR></RESULT></LocationFindResp>";
	static final String EXPIRED = "Your session has expired. Please log in again.";
	private static MobileServer running;
	private static AutoCloseable closer;

	record User(String name, String password, String memberName, String memberNumber) {}
	record Location(String type, String name, String street, String street2, String city, String state, String zip,
			String phone, String fax, Double lat, Double lon, List<String> address, List<String> other) {}
	record Answer(int status, String type, byte[] body) {}

	static final class Account {
		final String user, name, number, type;
		BigDecimal balance;

		Account(String[] f) {
			user = f[0]; name = f[1]; number = f[2]; type = f[3]; balance = new BigDecimal(f[4]);
		}
	}

	private final HttpServer http;
	private final byte[] promoPng;
	private final SecureRandom random = new SecureRandom();
	private final List<String> log = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Set<String> accepted = new HashSet<>();
	private Map<String, String> settings;
	private Map<String, User> users;
	private List<Account> accounts;
	private List<Location> locations;
	private String rates;
	private int confirmation = 48210;

	public static synchronized MobileServer start(int port) {
		// Robolectric loads this class afresh in each sandbox: first stop a server that another copy of it started
		Object holder = System.getProperties().get(closerKey(port));
		if (running == null || holder != closer) {
			try {
				if (holder instanceof AutoCloseable other)
					other.close();
				MobileServer server = new MobileServer(port);
				closer = () -> server.http.stop(0);
				System.getProperties().put(closerKey(port), closer);
				running = server;
			} catch (Exception e) {
				throw new IllegalStateException("cannot start the mobile server on port " + port, e);
			}
		}
		return running;
	}

	/** Stops the running server, so that requests to its port are refused until start() is called again. */
	public static synchronized void stop() {
		if (running != null) {
			// the port may be held by a server that another sandbox's copy of this class started
			if (System.getProperties().remove(closerKey(running.http.getAddress().getPort())) instanceof AutoCloseable holder)
				try {
					holder.close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			running.http.stop(0);
			running = null;
		}
	}

	/** The system property under which the server on the port leaves the way to stop it, for every sandbox's copy of this class. */
	private static String closerKey(int port) {
		return MobileServer.class.getName() + ":" + port;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		start(port);
		System.out.println("Mobile server stand-in on http://localhost:" + port + "/");
		Thread.currentThread().join();
	}

	private MobileServer(int port) throws IOException {
		reset();
		promoPng = promoImage();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "mobile-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public synchronized void reset() {
		try {
			settings = new HashMap<>();
			for (String line : lines("settings.txt")) {
				int eq = line.indexOf('=');
				settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			users = new HashMap<>();
			for (String[] f : rows("users.txt"))
				users.put(f[0], new User(f[0], f[1], f[2], f[3]));
			accounts = new ArrayList<>();
			for (String[] f : rows("accounts.txt"))
				accounts.add(new Account(f));
			locations = new ArrayList<>();
			for (String[] f : rows("locations.txt"))
				locations.add(new Location(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], number(f[9]), number(f[10]),
						split(f[11]), split(f[12])));
			String r = Files.readString(DATA.resolve("rates.xml"));
			rates = r.substring(r.indexOf("<RATES>"), r.lastIndexOf("</RATES>") + 8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sessions.clear();
		accepted.clear();
		log.clear();
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(log);
	}

	private static List<String> lines(String file) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file)))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line);
		return out;
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : lines(file))
			out.add(line.split("\\|", -1));
		return out;
	}

	private static Double number(String s) {
		return s.isBlank() ? null : Double.valueOf(s.trim());
	}

	private static List<String> split(String s) {
		return s.isBlank() ? List.of() : Arrays.asList(s.split(";"));
	}

	private static byte[] promoImage() throws IOException {
		BufferedImage img = new BufferedImage(320, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x1F5F8B));
		g.fillRect(0, 0, 320, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "localhost:" + http.getAddress().getPort();
		Answer a;
		try {
			a = answer(ex.getRequestMethod(), ex.getRequestURI(), host, body);
		} catch (RuntimeException e) {
			a = new Answer(500, HTML, page("<p>Server error: " + x(String.valueOf(e)) + "</p>"));
		}
		ex.getResponseHeaders().set("Content-Type", a.type());
		ex.sendResponseHeaders(a.status(), a.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body());
		}
	}

	private synchronized Answer answer(String method, URI uri, String host, String body) {
		log.add(method + " " + uri + (body.isEmpty() ? "" : " " + body));
		if (uri.getPath().endsWith("/promo.png"))
			// image/* would make the app's URL.getContent() hand back an ImageProducer instead of a stream
			return new Answer(200, "application/octet-stream", promoPng);
		Map<String, String> p = params(uri.getRawQuery());
		p.putAll(params(body));
		String base = "http://" + host + "/";
		String phone = settings.get("phone");
		switch (p.getOrDefault("stk", "")) {
			case "branches": return ok(locationResp(group("Branches", ofType("branch", locations), Map.of())));
			case "atms": return ok(locationResp(group("ATMs", ofType("atm", locations), Map.of())));
			case "locator":
				try {
					return ok(locator(p));
				} catch (NumberFormatException e) {
					return ok(NO_PLACE);
				}
			case "rates_xml": return ok(rates);
			case "promo": return ok("<promotion><url>" + base + "promo.png</url><targeturl>" + base
					+ settings.get("promoTarget") + "</targeturl></promotion>");
			case "contactus": return ok("<h2>Contact Us</h2><p>" + x(settings.get("name")) + "</p><p>Call us at <a href=\"tel:"
					+ phone.replaceAll("\\D", "") + "\">" + x(phone) + "</a></p><p>" + x(settings.get("address")) + "</p>");
			case "aboutus": return ok("<h2>About Us</h2><p>" + x(settings.get("about")) + "</p>");
			case "login": return login(p, base);
			case "home": return ok(sessions.containsKey(v(p, "msdxid")) ? home(v(p, "msdxid"), base) : expired(base));
			case "exit":
				return ok(sessions.remove(v(p, "msdxid")) == null ? expired(base)
						: "<h2>You have logged out.</h2><p><a href=\"" + base + "msestks?stk=login\">Log in again</a></p>");
			case "rdcaccounts": return ok(rdcAccounts(v(p, "msdxid")));
			case "rdcsubmit": return ok(rdcSubmit(p));
			default: return new Answer(404, HTML, page("<h2>Not Found</h2><p>There is no such page.</p>"));
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> out = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
				out.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(val, UTF_8));
			}
		return out;
	}

	private static String v(Map<String, String> p, String key) {
		return p.getOrDefault(key, "").trim();
	}

	private static String x(String s) {
		return s == null ? "" : s.replace("<", "&lt;").replace("'", "\u2019");
	}

	private static String tag(String name, Object value) {
		return "<" + name + ">" + x(value == null ? "" : value.toString()) + "</" + name + ">";
	}

	private static byte[] page(String content) {
		return ("<HTML><HEAD><TITLE>Mobile</TITLE></HEAD><BODY>" + content + "</BODY></HTML>").getBytes(UTF_8);
	}

	private static Answer ok(String content) {
		return new Answer(200, HTML, page(content));
	}

	// locations

	private static List<Location> ofType(String type, List<Location> from) {
		return from.stream().filter(l -> l.type().equals(type)).toList();
	}

	private static String locationResp(String groups) {
		return "<LocationFindResp><RESULT><ERROR></ERROR>" + groups + "</RESULT></LocationFindResp>";
	}

	private static String group(String name, List<Location> list, Map<Location, Double> dist) {
		StringBuilder sb = new StringBuilder("<GROUP>" + tag("GROUPNAME", name));
		for (Location l : list) {
			Double d = dist.get(l);
			sb.append("<LOCATION>").append(tag("NAME", l.name())).append(tag("STREET", l.street())).append(tag("STREET2", l.street2()))
					.append(tag("CITY", l.city())).append(tag("STATE", l.state())).append(tag("ZIP", l.zip()))
					.append(tag("PHONE", l.phone())).append(tag("FAX", l.fax()))
					.append(tag("DISTANCE", d == null ? "" : String.format(Locale.US, "%.1f", d)))
					.append(tag("DISTANCEUNIT", d == null ? "" : "miles"))
					.append(tag("LATITUDE", l.lat())).append(tag("LONGITUDE", l.lon())).append(tag("LOCATIONTYPE", l.type()))
					.append(details("ADDRESSDETAILS", l.address())).append(details("OTHERDETAILS", l.other())).append("</LOCATION>");
		}
		return sb.append("</GROUP>").toString();
	}

	private static String details(String name, List<String> list) {
		if (list.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder("<" + name + ">");
		for (String s : list)
			sb.append(s.startsWith("*") ? "<DETAIL type=\"header\">" + x(s.substring(1)) + "</DETAIL>" : tag("DETAIL", s));
		return sb + "</" + name + ">";
	}

	private String locator(Map<String, String> p) {
		Set<String> ticked = new HashSet<>(Arrays.asList(v(p, "options").replace(" ", "").split(",")));
		String zip = v(p, "zip"), city = v(p, "city"), state = v(p, "state"), lat = v(p, "lat"), lon = v(p, "long");
		List<Location> found = new ArrayList<>();
		Map<Location, Double> dist = new HashMap<>();
		if (!zip.isEmpty()) {
			locations.stream().filter(l -> l.zip().equals(zip)).forEach(found::add);
		} else if (!city.isEmpty()) {
			locations.stream().filter(l -> l.city().equalsIgnoreCase(city) && (state.isEmpty() || l.state().equalsIgnoreCase(state)))
					.forEach(found::add);
		} else if (!lat.isEmpty() && !lon.isEmpty()) {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
			double radius = v(p, "radius").isEmpty() ? 25 : Double.parseDouble(v(p, "radius"));
			for (Location l : locations)
				if (l.lat() != null && l.lon() != null)
					dist.put(l, miles(la, lo, l.lat(), l.lon()));
			dist.values().removeIf(d -> d > radius);
			found.addAll(dist.keySet());
			found.sort(Comparator.comparing(dist::get));
		} else {
			return NO_PLACE;
		}
		String[][] kinds = {{"branch", "Branches"}, {"atm", "ATMs"}};
		StringBuilder groups = new StringBuilder();
		for (String[] k : kinds) {
			List<Location> matches = ofType(k[0], found);
			if (ticked.contains(k[0]) && !matches.isEmpty())
				groups.append(group(k[1], matches, dist));
		}
		if (groups.length() == 0)
			for (String[] k : kinds)
				if (ticked.contains(k[0]))
					groups.append(group(k[1], List.of(), dist));
		return locationResp(groups.toString());
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	// online banking

	private Answer login(Map<String, String> p, String base) {
		String message = "";
		if (p.containsKey("username") || p.containsKey("password")) {
			User u = users.get(v(p, "username"));
			if (u != null && u.password().equals(p.get("password"))) {
				String id = newSessionId();
				sessions.put(id, u.name());
				return ok(home(id, base));
			}
			message = "<p><b>Invalid username or password.</b></p>";
		}
		return ok("<h2>Online Banking</h2>" + message + "<form method=\"post\" action=\"" + base + "secure?stk=login\">"
				+ "<p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Log In\"></p></form>");
	}

	private static String expired(String base) {
		return "<h2>Session expired</h2><p>Please <a href=\"" + base + "msestks?stk=login\">log in</a> again.</p>";
	}

	private String newSessionId() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 16)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	private List<Account> accountsOf(String user) {
		return accounts.stream().filter(a -> a.user.equals(user)).toList();
	}

	private String home(String id, String base) {
		User u = users.get(sessions.get(id));
		StringBuilder sb = new StringBuilder("<h2>Welcome, " + x(u.memberName()) + "</h2><p>Member number " + x(u.memberNumber()) + "</p>");
		List<Account> list = accountsOf(u.name());
		if (list.isEmpty())
			sb.append("<p>You have no accounts yet.</p>");
		for (Account a : list)
			sb.append("<p>" + x(a.name) + " (" + x(a.number) + "): $" + a.balance.setScale(2) + "</p>");
		String phone = settings.get("phone");
		return sb + ("<p><a href=\"%1$ssecure?stk=rdc&rdc=true&msdxid=%2$s&i=1\">Deposit a Check</a></p>"
				+ "<p><a href=\"%1$ssecure?stk=home&msdxid=%2$s&i=1\">Accounts</a></p>"
				+ "<p><a href=\"%1$smsestks?stk=home&nativeapp=true\">Back to the App</a></p>"
				+ "<p><a href=\"tel:%3$s\">Call %4$s</a></p>"
				+ "<p><a href=\"%1$ssecure?stk=exit&i=2&msdxid=%2$s&x=1\">Log Out</a></p>").formatted(base, id, phone.replaceAll("\\D", ""), x(phone));
	}

	private String rdcAccounts(String id) {
		User u = users.get(sessions.get(id));
		if (u == null)
			return "<RemoteDepositAccountResp>" + tag("STATUS", "FAIL") + tag("MESSAGE", EXPIRED) + tag("SESSIONID", "")
					+ tag("MEMBERNAME", "") + tag("MEMBERNUMBER", "") + "</RemoteDepositAccountResp>";
		List<Account> list = accountsOf(u.name());
		StringBuilder sb = new StringBuilder("<RemoteDepositAccountResp>" + tag("STATUS", "SUCCESS")
				+ tag("MESSAGE", list.isEmpty() ? "No accounts are eligible for mobile deposit." : "") + tag("SESSIONID", id)
				+ tag("MEMBERNAME", u.memberName()) + tag("MEMBERNUMBER", u.memberNumber()));
		for (Account a : list)
			sb.append("<ACCOUNT>").append(tag("ACCOUNTNAME", a.name)).append(tag("ACCOUNTNUMBER", a.number))
					.append(tag("ACCOUNTTYPE", a.type)).append(tag("BALANCE", a.balance.setScale(2))).append("</ACCOUNT>");
		return sb.append("</RemoteDepositAccountResp>").toString();
	}

	private static String submitResp(String title, String status, String message, String confirmation) {
		return "<RemoteDepositSubmissionResp>" + tag("Title", title) + tag("Status", status) + "<Message>" + message
				+ "</Message>" + tag("ConfirmationMsg", confirmation) + "</RemoteDepositSubmissionResp>";
	}

	private static String fail(String message) {
		return submitResp("Deposit Not Accepted", "FAIL", x(message), "");
	}

	private static boolean isImage(String base64) {
		if (base64 == null || base64.isBlank())
			return false;
		byte[] b;
		try {
			b = Base64.getUrlDecoder().decode(base64.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return false;
		}
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
		return b.length >= 2 && (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8
				|| b.length >= 8 && Arrays.equals(Arrays.copyOf(b, 8), png));
	}

	private String rdcSubmit(Map<String, String> p) {
		User u = users.get(sessions.get(v(p, "msdxid")));
		if (u == null)
			return fail(EXPIRED);
		Account account = accountsOf(u.name()).stream().filter(a -> a.number.equals(v(p, "sAcctNumber"))).findFirst().orElse(null);
		if (account == null)
			return fail("The selected account cannot receive mobile deposits.");
		String amountText = v(p, "sCheckAmount");
		BigDecimal amount = amountText.matches("\\d+(\\.\\d{1,2})?|\\.\\d{1,2}") ? new BigDecimal(amountText) : BigDecimal.ZERO;
		if (amount.signum() <= 0)
			return fail("Please enter a check amount greater than zero.");
		if (!isImage(p.get("front")))
			return fail("The front image of the check could not be read. Please take the picture again.");
		if (!isImage(p.get("back")))
			return fail("The back image of the check could not be read. Please take the picture again.");
		boolean accepts = "1".equals(v(p, "sTANDC"));
		if (!accepted.contains(u.name()) && !accepts)
			return submitResp("Terms and Conditions", "TANDC", "Please accept the Mobile Deposit terms to continue.",
					"By tapping Accept you agree to the Mobile Deposit Terms and Conditions of " + settings.get("name") + ".");
		if (accepts)
			accepted.add(u.name());
		String money = "$" + amount.setScale(2);
		if (amount.compareTo(new BigDecimal(settings.get("depositLimit"))) > 0 && !"1".equals(v(p, "sConfirm")))
			return submitResp("Confirm Deposit", "NEEDSCONFIRM", "This deposit is larger than usual.",
					"Please confirm that you want to deposit " + money + " to " + account.name + ".");
		account.balance = account.balance.add(amount);
		return submitResp("Deposit Received", "SUCCESS", "&lt;b>" + money + "&lt;/b> was deposited to " + x(account.name) + ".",
				"Your confirmation number is " + (confirmation++) + ". Keep the check for 14 days.");
	}
}
