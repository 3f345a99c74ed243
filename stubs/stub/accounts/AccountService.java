/*
 * Stands in for the account service (sign-in service) that AccountManager talks to at
 * https://accounts.example/rest/1.0/: captchas, user name availability, registration, sign-in tokens,
 * simplified password recovery and profile updates, with the XML of
 * http://account.nokia.com/schemas/rest/v1_0. It keeps its accounts, captchas and tokens in
 * <dir>/store.properties, writes the recovery messages it "sends" to <dir>/outbox.txt, and creates each
 * registered account (and each new password) on the XMPP server with the given command.
 *
 * java stub.accounts.AccountService PORT DIR KEYSTORE.p12 STOREPASS XMPP-DOMAIN REGISTER-COMMAND...
 * (REGISTER-COMMAND is run with USER DOMAIN PASSWORD appended, e.g. prosodyctl register).
 * The terms of service of a service NAME are the file stubs/stub/accounts/terms-NAME.txt (read from the
 * working directory), served without sign-in at /terms/NAME.
 */
package stub.accounts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class AccountService {

    private static final String NS = "http://account.nokia.com/schemas/rest/v1_0";
    private static final String PREFIX = "/rest/1.0/";
    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-";
    private static final long TOKEN_TTL = 24 * 3600;
    private static final String TERMS = "stubs/stub/accounts/terms-";

    private final File storeFile;
    private final File outbox;
    private final String xmppDomain;
    private final List<String> registerCommand;
    private final Properties store = new Properties();
    private final SecureRandom random = new SecureRandom();
    /** The Host of the request being answered. */
    private String host;

    /** An answer: HTTP status and XML body (null for none). */
    private static final class Answer {
        final int status;
        final String xml;

        Answer(int status, String xml) {
            this.status = status;
            this.xml = xml;
        }
    }

    private AccountService(File dir, String xmppDomain, List<String> registerCommand) throws IOException {
        dir.mkdirs();
        this.storeFile = new File(dir, "store.properties");
        this.outbox = new File(dir, "outbox.txt");
        this.xmppDomain = xmppDomain;
        this.registerCommand = registerCommand;
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<String> command = new ArrayList<String>();
        for (int i = 5; i < args.length; i++) {
            command.add(args[i]);
        }
        final AccountService service = new AccountService(new File(args[1]), args[4], command);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[3].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, exchange -> service.handle(exchange));
        server.createContext("/terms/", exchange -> terms(exchange));
        server.start();
        System.out.println("Account service stand-in on https://127.0.0.1:" + args[0] + PREFIX);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = decodeForm(query);
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(decodeForm(new String(readAll(exchange.getRequestBody()), "UTF-8")));
            }
            String verb = params.containsKey("rest-verb") ? params.get("rest-verb") : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Element xml = params.containsKey("XMLContent") ? parse(params.get("XMLContent")) : null;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("OAuth ") || authParam(auth, "oauth_consumer_key") == null) {
                answer = error(401, "notAuthorized", "OAuth authorization missing");
            } else {
                synchronized (this) {
                    host = exchange.getRequestHeaders().getFirst("Host");
                    answer = route(verb, path.split("/"), xml, authParam(auth, "oauth_token"));
                }
            }
        } catch (Exception e) {
            answer = error(400, "badRequest", String.valueOf(e.getMessage()));
        }
        byte[] body = (answer.xml == null) ? new byte[0] : answer.xml.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer route(String verb, String[] p, Element xml, String oauthToken) throws Exception {
        if ("POST".equals(verb) && p.length == 1 && "captchas".equals(p[0])) {
            return createCaptcha(xml);
        } else if ("GET".equals(verb) && p.length == 2 && "availability".equals(p[0])) {
            return availability(p[1]);
        } else if ("POST".equals(verb) && p.length == 1 && "accounts".equals(p[0])) {
            return register(xml);
        } else if ("POST".equals(verb) && p.length == 1 && "tokens".equals(p[0])) {
            return createToken(xml);
        } else if (p.length == 3 && "simplifiedpasswordrecovery".equals(p[0])) {
            if ("POST".equals(verb) && "send".equals(p[2])) {
                return sendRecovery(p[1], xml);
            } else if ("GET".equals(verb) && "question".equals(p[2])) {
                return question(p[1]);
            } else if ("PUT".equals(verb) && "change".equals(p[2])) {
                return changePassword(p[1], xml);
            }
        } else if ("GET".equals(verb) && p.length == 2 && "services".equals(p[0])) {
            if (new File(TERMS + p[1] + ".txt").isFile()) {
                return new Answer(200, "<serviceQueryResponse xmlns=\"" + NS + "\">"
                        + element("tosUrl", "https://" + host + "/terms/" + p[1]) + "</serviceQueryResponse>");
            }
        } else if ("PUT".equals(verb) && p.length == 3 && "accounts".equals(p[0]) && "profile".equals(p[2])) {
            return updateProfile(p[1], xml, oauthToken);
        }
        return error(404, "notFound", "No such resource: " + verb + " " + String.join("/", p));
    }

    /** Serves the terms of service file of the service named by the path, as plain text. */
    private static void terms(HttpExchange exchange) throws IOException {
        File file = new File(TERMS + exchange.getRequestURI().getPath().substring("/terms/".length()) + ".txt");
        byte[] body = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer createCaptcha(Element request) throws IOException {
        int width = Integer.parseInt(text(request, "width", "200"));
        int height = Integer.parseInt(text(request, "height", "60"));
        String captchaText = randomString("abcdefghkmnpqrstuvwxyz23456789", 6);
        String id = randomString("0123456789abcdef", 16);
        store.setProperty("captcha." + id, captchaText);
        save();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 2));
        g.drawString(captchaText, 5, height * 2 / 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        return new Answer(201, "<captchaCreationResponse xmlns=\"" + NS + "\">" + element("captchaId", id)
                + element("imageType", "png") + element("imageData", Base64.getEncoder().encodeToString(png.toByteArray()))
                + "</captchaCreationResponse>");
    }

    /** Checks and uses up the captcha. */
    private boolean captchaPasses(String id, String text) throws IOException {
        String expected = (id == null) ? null : (String) store.remove("captcha." + id);
        save();
        return expected != null && text != null && expected.equalsIgnoreCase(text.trim());
    }

    private Answer availability(String name) {
        if (!validName(name)) {
            return error(404, "attributeSyntaxError", "Invalid user name: " + name);
        }
        if (!exists(name)) {
            return new Answer(200, null);
        }
        return new Answer(412, "<userNameAvailabilityResponse xmlns=\"" + NS + "\"><userNameSuggestions>"
                + suggestions(name, "userNameSuggestion") + "</userNameSuggestions></userNameAvailabilityResponse>");
    }

    private Answer register(Element request) throws IOException {
        String failure;
        Element data = child(request, "userData");
        String name = text(request, "username", null);
        String password = text(data, "password", null);
        if (!captchaPasses(text(request, "captchaId", null), text(request, "imageText", null))) {
            failure = "<captchaError/>";
        } else if (name == null || password == null) {
            failure = element("attributeMissing", (name == null) ? "username" : "password");
        } else if (!validName(name)) {
            failure = element("attributeSyntaxError", "username");
        } else if (password.length() < 6) {
            failure = element("attributeSyntaxError", "password");
        } else if (exists(name)) {
            failure = "<usernameReserved>" + suggestions(name, "suggestion") + "</usernameReserved>";
        } else {
            String id = randomString("0123456789", 10);
            store.setProperty("account." + name + ".id", id);
            store.setProperty("id." + id, name);
            setPassword(name, password);
            for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && !"password".equals(n.getNodeName())) {
                    store.setProperty("account." + name + "." + n.getNodeName(), n.getTextContent());
                }
            }
            save();
            return new Answer(201, "<registrationResponse xmlns=\"" + NS + "\">" + userInfo(name) + tokenInfo(name)
                    + "</registrationResponse>");
        }
        return new Answer(412, "<registrationResponse xmlns=\"" + NS + "\"><registrationError>" + failure
                + "</registrationError></registrationResponse>");
    }

    /** Sign-in: the digest is Base64(SHA1(nonce + created + Base64(SHA1("/accounts/" + user + "/" + password)))). */
    private Answer createToken(Element request) throws Exception {
        Element auth = child(request, "digestAuth");
        String name = text(auth, "username", null);
        String password = (name == null) ? null : store.getProperty("account." + name + ".password");
        if (password != null) {
            String inner = base64Sha1("/accounts/" + name + "/" + password);
            String digest = base64Sha1(text(auth, "nonce", "") + text(auth, "created", "") + inner);
            if (digest.equals(text(auth, "digest", null))) {
                String answer = "<tokenCreationResponse xmlns=\"" + NS + "\">" + userInfo(name) + tokenInfo(name)
                        + "</tokenCreationResponse>";
                save();
                return new Answer(201, answer);
            }
        }
        return error(403, "notAuthorized", "Wrong user name or password");
    }

    private Answer sendRecovery(String login, Element request) throws IOException {
        if (!captchaPasses(text(request, "captchaId", null), text(request, "imageText", null))) {
            return error(412, "preconditionFailed", "Captcha validation failed");
        }
        if (!exists(login)) {
            return error(404, "notFound", "User with login id " + login + " does not exist");
        }
        String address = store.getProperty("account." + login + ".email", store.getProperty("account." + login + ".mobile"));
        if (address == null) {
            return error(412, "preconditionFailed", "Preferred contact method is not valid");
        }
        String token = randomString("0123456789", 8);
        store.setProperty("recovery." + token, login);
        save();
        String body = text(request, "messageBody", "{tokenid}").replace("{tokenid}", token).replace("{userid}", login);
        try (FileWriter out = new FileWriter(outbox, true)) {
            out.write(address + "\t" + body.replace('\n', ' ') + "\n");
        }
        return new Answer(201, null);
    }

    private Answer question(String token) {
        String login = store.getProperty("recovery." + token);
        if (login == null) {
            return error(404, "notFound", "Token is not valid.");
        }
        String question = store.getProperty("account." + login + ".passwordQuestion");
        return new Answer(200, "<passwordQuestionResponse xmlns=\"" + NS + "\">"
                + ((question == null) ? "" : element("passwordQuestionId", question)) + element("username", login)
                + "</passwordQuestionResponse>");
    }

    private Answer changePassword(String login, Element request) throws IOException {
        String token = text(request, "securityToken", null);
        String answer = store.getProperty("account." + login + ".passwordAnswer");
        String given = text(request, "passwordQuestionAnswer", null);
        String password = new String(Base64.getMimeDecoder().decode(text(request, "newPassword", "")), "UTF-8");
        if (!exists(login)) {
            return error(412, "preconditionFailed", "User with login id " + login + " does not exist");
        } else if (token == null || !login.equals(store.getProperty("recovery." + token))) {
            return error(412, "preconditionFailed", "Token is not valid.");
        } else if (answer != null && (given == null || !answer.trim().equalsIgnoreCase(given.trim()))) {
            return error(412, "preconditionFailed", "Password Question Answer Incorrect");
        } else if (password.length() < 6) {
            return error(412, "preconditionFailed", "New password is not valid.");
        }
        store.remove("recovery." + token);
        setPassword(login, password);
        save();
        return new Answer(200, null);
    }

    private Answer updateProfile(String id, Element request, String oauthToken) throws IOException {
        String name = store.getProperty("id." + id);
        if (name == null || oauthToken == null || !name.equals(store.getProperty("token." + oauthToken))) {
            return error(401, "notAuthorized", "Token does not grant access to account " + id);
        }
        Element data = child(request, "userData");
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            } else if ("password".equals(n.getNodeName())) {
                if (n.getTextContent().length() < 6) {
                    return error(400, "attributeSyntaxError", "password");
                }
                setPassword(name, n.getTextContent());
            } else {
                store.setProperty("account." + name + "." + n.getNodeName(), n.getTextContent());
            }
        }
        save();
        return new Answer(200, null);
    }

    /** Stores the password and sets it on the XMPP server too. */
    private void setPassword(String name, String password) throws IOException {
        List<String> command = new ArrayList<String>(registerCommand);
        command.add(name);
        command.add(xmppDomain);
        command.add(password);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(p.getInputStream()), "UTF-8");
        try {
            if (p.waitFor() != 0) {
                throw new IOException("XMPP account " + name + " not set: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        store.setProperty("account." + name + ".password", password);
    }

    private String userInfo(String name) {
        String a = "account." + name + ".";
        return "<userInfo>" + element("accountId", store.getProperty(a + "id")) + element("username", name)
                + optional("email", store.getProperty(a + "email")) + optional("mobile", store.getProperty(a + "mobile"))
                + element("emailVerified", "false") + element("mobileVerified", "false") + "</userInfo>";
    }

    /** Issues a new token for the account (kept in the store) and describes it. */
    private String tokenInfo(String name) {
        String token = randomString(NAME_CHARS.substring(0, 62), 24);
        String secret = randomString(NAME_CHARS.substring(0, 62), 24);
        store.setProperty("token." + token, name);
        long now = System.currentTimeMillis();
        return "<tokenInfo>" + element("token", token) + element("tokenSecret", secret) + "<conditions>"
                + element("ttl", Long.toString(TOKEN_TTL)) + element("expires", date(now + TOKEN_TTL * 1000))
                + "</conditions><authenticationInfo>" + element("time", date(now)) + element("level", "password")
                + "</authenticationInfo></tokenInfo>";
    }

    private String suggestions(String name, String tag) {
        StringBuilder b = new StringBuilder();
        for (int i = 1, found = 0; found < 3; i++) {
            if (!exists(name + i)) {
                b.append(element(tag, name + i));
                found++;
            }
        }
        return b.toString();
    }

    private boolean exists(String name) {
        return store.getProperty("account." + name + ".password") != null;
    }

    private static boolean validName(String name) {
        if (name.length() < 3 || name.length() > 32) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (NAME_CHARS.indexOf(name.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, "account service stand-in");
        }
    }

    private String randomString(String chars, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private static Answer error(int status, String code, String text) {
        return new Answer(status, "<error xmlns=\"" + NS + "\">" + element("errorCode", code) + element("errorText", text)
                + "</error>");
    }

    private static String element(String tag, String value) {
        String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + v + "</" + tag + ">";
    }

    private static String optional(String tag, String value) {
        return (value == null) ? "" : element(tag, value);
    }

    private static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static String base64Sha1(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    private static Element child(Element parent, String tag) {
        for (Node n = (parent == null) ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag, String otherwise) {
        Element e = child(parent, tag);
        return (e == null) ? otherwise : e.getTextContent();
    }

    private static String authParam(String header, String name) {
        int i = header.indexOf(name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 2;
        return header.substring(start, header.indexOf('"', start));
    }

    private static Map<String, String> decodeForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
