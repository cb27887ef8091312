// A small in-memory stand-in for the asset server that the client library talks to, for the tests
// and the example; it is not the real server. Run: java stubs/AssetServer.java [port] [seed-file]

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AssetServer {
    static final String NS_NOT_FOUND = "arc.mf.modules.asset.Namespace$ExNotFound";
    static final String ASSET_NOT_FOUND = "arc.mf.modules.asset.Asset$ExNotFound";

    static class Fail extends RuntimeException {
        final String type;
        Fail(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    static class Ns {
        long id;
        String path, model, store;
        boolean acl, restricted, scheduled;
        List<String> appSettings = new ArrayList<>();
    }

    static class Asset {
        long id;
        String parent, name, type, description, store, link;
        List<Element> meta = new ArrayList<>();
        byte[] content;
        int version = 1;
        boolean collection;
        String path() { return join(parent, name); }
    }

    final Object lock = new Object();
    final Map<String, Ns> namespaces = new HashMap<>();
    final Map<Long, Asset> assets = new TreeMap<>();
    final List<String> events = new ArrayList<>();
    long nextNsId = 1, nextAssetId = 1;

    public static void main(String[] args) throws Exception {
        AssetServer server = new AssetServer();
        if (args.length > 1) {
            server.seed(Paths.get(args[1]));
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("AssetServer listening on " + socket.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = socket.accept();
            new Thread(() -> server.serve(s)).start();
        }
    }

    AssetServer() {
        Ns root = new Ns();
        root.path = "";
        namespaces.put("", root);
    }

    void seed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty() || t[0].startsWith("#")) {
                continue;
            }
            if (!t[0].equals("namespace") || t.length < 2) {
                throw new IllegalArgumentException("Bad seed line: " + line);
            }
            Ns ns = createNs(norm(t[1]), true, false);
            for (int i = 2; i < t.length; i++) {
                String v = t[i].substring(t[i].indexOf('=') + 1);
                switch (t[i].split("=", 2)[0]) {
                    case "acl" -> ns.acl = true;
                    case "restricted-visibility" -> ns.restricted = true;
                    case "scheduled-events" -> ns.scheduled = true;
                    case "model" -> ns.model = v;
                    case "app-setting" -> ns.appSettings.add(v);
                    case "store" -> ns.store = v;
                    default -> throw new IllegalArgumentException("Bad seed token: " + t[i]);
                }
            }
        }
    }

    void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String service = in.readUTF();
            byte[] argBytes = new byte[in.readInt()];
            in.readFully(argBytes);
            long m = in.readLong();
            byte[] content = null;
            if (m >= 0) {
                content = new byte[(int) m];
                in.readFully(content);
            }
            boolean ok = true;
            String reply;
            try {
                Element args = parse(new String(argBytes, StandardCharsets.UTF_8));
                synchronized (lock) {
                    reply = "<result>" + call(service, args, content) + "</result>";
                }
            } catch (Exception e) {
                ok = false;
                reply = "<error type=\"" + esc(type(e)) + "\">" + esc(message(e)) + "</error>";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            out.writeBoolean(ok);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            System.err.println("AssetServer: " + e);
        }
    }

    String call(String service, Element args, byte[] content) {
        // Only the services named in this switch are known here, and any other name fails with
        // IllegalArgumentException, whereas the real server offers many more services under the
        // same naming scheme.
        switch (service) {
            case "asset.namespace.describe": return describe(ns(text(args, "namespace")));
            case "asset.namespace.list": return list(args);
            case "asset.namespace.exists": return el("exists", namespaces.containsKey(norm(text(args, "namespace"))));
            case "asset.namespace.create": {
                Element e = child(args, "namespace");
                Ns ns = createNs(norm(e == null ? null : e.getTextContent()), "true".equals(attr(e, "all")), true);
                return "<namespace id=\"" + ns.id + "\">" + esc(print(ns.path)) + "</namespace>";
            }
            case "asset.namespace.destroy": return destroy(ns(text(args, "namespace")));
            case "asset.namespace.count": return count(args);
            case "asset.namespace.store.name": {
                // With traverse, a namespace not made yet takes the store of its nearest ancestor.
                boolean traverse = flag(args, "traverse");
                return el("store", nsStore(traverse ? norm(text(args, "namespace")) : ns(text(args, "namespace")).path, traverse));
            }
            case "asset.collection.store.name": {
                Asset a = asset(text(args, "id"));
                return el("store", a.store != null ? a.store : nsStore(a.parent, flag(args, "traverse")));
            }
            case "asset.exists": return el("exists", find(text(args, "id")) != null);
            case "asset.create": return create(args, content);
            case "asset.set": return set(args, content);
            case "asset.content.state": return contentState(find(text(args, "id")));
            case "asset.get": return template(asset(text(args, "id")));
            case "asset.move": return move(asset(text(args, "id")), text(args, "name"));
            case "asset.query": return query(args);
            case "event.list": {
                String after = text(args, "after");
                int from = after == null ? 0 : Integer.parseInt(after);
                return String.join("", events.subList(Math.min(Math.max(from, 0), events.size()), events.size()));
            }
            case "event.post": {
                Element e = child(args, "event");
                if (e == null) {
                    throw new IllegalArgumentException("No event given");
                }
                e.setAttribute("id", String.valueOf(events.size() + 1));
                events.add(xml(e));
                return el("id", events.size());
            }
            default: throw new IllegalArgumentException("Unknown service: " + service);
        }
    }

    // Namespaces

    Ns ns(String path) {
        Ns ns = namespaces.get(norm(path));
        if (ns == null) {
            throw new Fail(NS_NOT_FOUND, "Namespace not found: " + print(norm(path)));
        }
        return ns;
    }

    Ns createNs(String path, boolean all, boolean record) {
        Ns ns = namespaces.get(path);
        if (ns != null) {
            if (record) {
                throw new IllegalArgumentException("Namespace already exists: " + print(path));
            }
            return ns;
        }
        if (!namespaces.containsKey(parent(path))) {
            if (!all) {
                throw new Fail(NS_NOT_FOUND, "Namespace not found: " + print(parent(path)));
            }
            createNs(parent(path), true, record);
        }
        ns = new Ns();
        ns.id = nextNsId++;
        ns.path = path;
        namespaces.put(path, ns);
        if (record) {
            event(parent(path), path, "create");
        }
        return ns;
    }

    List<Ns> children(String path) {
        List<Ns> list = new ArrayList<>(namespaces.values());
        list.removeIf(ns -> ns.path.isEmpty() || !parent(ns.path).equals(path));
        list.sort(Comparator.comparing(ns -> name(ns.path)));
        return list;
    }

    String flags(Ns ns) {
        return " id=\"" + ns.id + "\" leaf=\"" + children(ns.path).isEmpty() + "\" acl=\"" + ns.acl
            + "\" restricted-visibility=\"" + ns.restricted + "\" scheduled-events=\"" + ns.scheduled + "\""
            + (ns.model == null ? "" : " model=\"" + esc(ns.model) + "\"");
    }

    String appSettings(Ns ns) {
        return ns.appSettings.stream().map(v -> el("app-setting", v)).collect(Collectors.joining());
    }

    String describe(Ns ns) {
        return "<namespace path=\"" + esc(print(ns.path)) + "\"" + flags(ns) + ">" + appSettings(ns) + "</namespace>";
    }

    String list(Element args) {
        Ns ns = ns(text(args, "namespace"));
        List<Ns> list = children(ns.path);
        if ("alpha-desc".equals(text(args, "sort"))) {
            Collections.reverse(list);
        }
        StringBuilder sb = new StringBuilder("<namespace path=\"" + esc(print(ns.path)) + "\">");
        for (Ns c : list) {
            sb.append("<namespace").append(flags(c)).append(">").append(esc(name(c.path)));
            sb.append(flag(args, "app-settings") ? appSettings(c) : "").append("</namespace>");
        }
        return sb.append("</namespace>").toString();
    }

    String destroy(Ns ns) {
        if (ns.path.isEmpty()) {
            throw new IllegalArgumentException("The root namespace cannot be destroyed");
        }
        namespaces.values().removeIf(n -> under(n.path, ns.path));
        assets.values().removeIf(a -> under(a.parent, ns.path));
        event(parent(ns.path), ns.path, "destroy");
        return "";
    }

    String count(Element args) {
        long count = 0, acount = 0;
        for (Element e : children(args, "namespace")) {
            String path = ns(e.getTextContent()).path;
            count += namespaces.values().stream().filter(n -> under(n.path, path) && !n.path.equals(path)).count();
            acount += assets.values().stream().filter(a -> under(a.parent, path)).count();
        }
        return el("count", count) + (flag(args, "acount") ? el("acount", acount) : "");
    }

    String nsStore(String path, boolean traverse) {
        for (String p = path; ; p = parent(p)) {
            Ns ns = namespaces.get(p);
            if (ns != null && ns.store != null) {
                return ns.store;
            }
            if (p.isEmpty() || !traverse) {
                return "db";
            }
        }
    }

    void event(String object, String child, String action) {
        Ns ns = namespaces.get(object);
        events.add("<event type=\"namespace\" id=\"" + (events.size() + 1) + "\"><object leaf=\""
            + children(object).isEmpty() + "\" acl=\"" + (ns != null && ns.acl) + "\">" + esc(print(object))
            + "</object>" + (child == null ? "" : el("child", print(child))) + el("action", action) + "</event>");
    }

    // Assets

    Asset find(String id) {
        if (id == null) {
            throw new IllegalArgumentException("No asset id given");
        }
        if (id.startsWith("path=")) {
            String path = norm(id.substring(5));
            return assets.values().stream().filter(a -> a.path().equals(path)).findFirst().orElse(null);
        }
        return assets.get(Long.parseLong(id.trim()));
    }

    Asset asset(String id) {
        Asset a = find(id);
        if (a == null) {
            throw new Fail(ASSET_NOT_FOUND, "Asset not found: " + id);
        }
        return a;
    }

    String create(Element args, byte[] content) {
        String parent = "";
        boolean make = false;
        Element nsArg = child(args, "namespace"), pidArg = child(args, "pid");
        if (pidArg != null) {
            String pid = pidArg.getTextContent().trim();
            Asset p = find(pid);
            if (p == null && !(pid.startsWith("path=") && "true".equals(attr(pidArg, "create")))) {
                throw new Fail(ASSET_NOT_FOUND, "Asset not found: " + pid);
            }
            parent = p != null ? p.path() : norm(pid.substring(5));
            make = p == null;
        } else if (nsArg != null) {
            parent = norm(nsArg.getTextContent());
            make = "true".equals(attr(nsArg, "create"));
            if (!make) {
                ns(parent); // fails when it is missing
            }
        }
        if (make && !namespaces.containsKey(parent)) {
            createNs(parent, true, true);
        }
        Asset a = new Asset();
        a.id = nextAssetId;
        a.parent = parent;
        a.name = text(args, "name") != null ? text(args, "name") : String.valueOf(a.id);
        if (find("path=" + a.path()) != null) {
            throw new IllegalArgumentException("Asset already exists: " + a.path());
        }
        nextAssetId++;
        a.type = text(args, "type") != null ? text(args, "type") : text(args, "lctype");
        a.description = text(args, "description");
        a.store = text(args, "store");
        a.collection = flag(args, "collection");
        a.link = text(args, "link/posix-symlink");
        Element meta = child(args, "meta");
        if (meta != null) {
            a.meta.addAll(children(meta, null));
        }
        a.content = content;
        assets.put(a.id, a);
        event(parent, null, "members");
        return el("id", a.id) + "<version changed-or-created=\"true\">1</version>";
    }

    String set(Element args, byte[] content) {
        Asset a = asset(text(args, "id"));
        List<Object> before = Arrays.asList(a.type, a.description, xml(a.meta));
        boolean changed = content != null && !Arrays.equals(content, a.content);
        a.content = content != null ? content : a.content;
        String type = text(args, "type") != null ? text(args, "type") : text(args, "lctype");
        a.type = type != null ? type : a.type;
        a.description = text(args, "description") != null ? text(args, "description") : a.description;
        a.store = text(args, "store") != null ? text(args, "store") : a.store;
        Element meta = child(args, "meta");
        if (meta != null && flag(args, "replace-all-meta")) {
            a.meta.clear();
            a.meta.addAll(children(meta, null));
        } else if (meta != null) {
            Set<String> given = new HashSet<>();
            for (Element doc : children(meta, null)) {
                String name = doc.getTagName();
                int i = given.add(name) ? a.meta.stream().map(Element::getTagName).toList().indexOf(name) : -1;
                a.meta.removeIf(d -> i >= 0 && d.getTagName().equals(name));
                a.meta.add(i < 0 ? a.meta.size() : i, doc);
            }
        }
        if (changed || !before.equals(Arrays.asList(a.type, a.description, xml(a.meta)))) {
            a.version++;
            return "<version changed-or-created=\"true\">" + a.version + "</version>";
        }
        return el("version", a.version);
    }

    String contentState(Asset a) {
        if (a == null) {
            return el("exists", false);
        }
        if (a.content != null) {
            CRC32 crc = new CRC32();
            crc.update(a.content);
            return "<csum length=\"" + a.content.length + "\">" + Long.toHexString(crc.getValue()) + "</csum>";
        }
        if (a.link != null) {
            return el("link", a.link);
        }
        return el("exists", true);
    }

    String template(Asset a) {
        StringBuilder sb = new StringBuilder("<asset id=\"" + a.id + "\"><meta>");
        for (Element doc : a.meta) {
            sb.append("<metadata type=\"").append(esc(doc.getTagName())).append("\"");
            for (String name : new String[] { "source", "tag", "ns", "requirement" }) {
                if (doc.hasAttribute(name)) {
                    sb.append(" ").append(name).append("=\"").append(esc(doc.getAttribute(name))).append("\"");
                }
            }
            sb.append(">");
            for (String name : new String[] { "description", "instructions" }) {
                sb.append(doc.hasAttribute(name) ? el(name, doc.getAttribute(name)) : "");
            }
            sb.append("<definition>").append(xml(children(doc, null))).append("</definition></metadata>");
        }
        return sb.append("</meta></asset>").toString();
    }

    String move(Asset a, String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("No name given");
        }
        String from = a.path(), to = join(a.parent, name);
        Asset other = find("path=" + to);
        if (other != null && other != a) {
            throw new IllegalArgumentException("Asset already exists: " + to);
        }
        for (Asset c : assets.values()) {
            if (under(c.parent, from)) {
                c.parent = to + c.parent.substring(from.length());
            }
        }
        a.name = name;
        event(a.parent, null, "members");
        return "";
    }

    String query(Element args) {
        // Only the pipe action is handled, and any other action fails, whereas the real
        // asset.query also serves other actions, such as returning matching ids or a count,
        // without piping them to a second service.
        if (!"pipe".equals(text(args, "action"))) {
            throw new IllegalArgumentException("Only action 'pipe' is supported");
        }
        Element service = child(args, "service");
        if (service == null) {
            throw new IllegalArgumentException("No service given");
        }
        String extra = xml(children(service, null));
        boolean stop = !"false".equals(text(args, "stoponerror"));
        StringBuilder sb = new StringBuilder();
        for (Asset a : select(text(args, "where"))) {
            try {
                call(service.getAttribute("name"), parse(extra + "<id>" + a.id + "</id>"), null);
                sb.append(el("id", a.id));
            } catch (RuntimeException e) {
                if (stop) {
                    throw e;
                }
                sb.append("<failed id=\"").append(a.id).append("\" type=\"").append(esc(type(e))).append("\">");
                sb.append(esc(message(e))).append("</failed>");
            }
        }
        return sb.toString();
    }

    List<Asset> select(String where) {
        List<Asset> list = new ArrayList<>(assets.values());
        if (where == null || where.isBlank()) {
            return list;
        }
        // Only name=, namespace= and namespace>= terms, each with a single-quoted value and joined
        // by "and", are understood. Any other term throws rather than filtering, whereas the real
        // query language accepts far richer expressions, including "or", other operators and
        // metadata paths.
        Pattern term = Pattern.compile("\\s*(namespace|name)\\s*(>?=)\\s*'(.*)'\\s*", Pattern.CASE_INSENSITIVE);
        for (String t : where.split("(?i)\\s+and\\s+")) {
            Matcher m = term.matcher(t);
            String v = m.matches() ? m.group(3) : null;
            switch (v == null ? t : m.group(1).toLowerCase() + m.group(2)) {
                case "name=" -> list.removeIf(a -> !a.name.equals(v));
                case "namespace=" -> list.removeIf(a -> !a.parent.equals(norm(v)));
                case "namespace>=" -> list.removeIf(a -> !under(a.parent, norm(v)));
                default -> throw new IllegalArgumentException("Unsupported where term: " + t);
            }
        }
        return list;
    }

    // Paths

    static String norm(String path) { return path == null ? "" : path.trim().replaceAll("^/+|/+$", ""); }

    static String print(String path) { return path.isEmpty() ? "/" : path; }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    static String name(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    static String join(String parent, String name) { return parent.isEmpty() ? name : parent + "/" + name; }

    static boolean under(String path, String top) {
        return top.isEmpty() || path.equals(top) || path.startsWith(top + "/");
    }

    // XML

    static Element parse(String fragment) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            String xml = "<args>" + fragment + "</args>";
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad args XML: " + e.getMessage(), e);
        }
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String path) {
        Element e = parent;
        for (String name : path.split("/")) {
            List<Element> list = children(e, name);
            if (list.isEmpty()) {
                return null;
            }
            e = list.get(0);
        }
        return e;
    }

    static String text(Element parent, String path) {
        Element e = child(parent, path);
        return e == null ? null : e.getTextContent().trim();
    }

    static boolean flag(Element parent, String name) { return "true".equals(text(parent, name)); }

    static String attr(Element e, String name) {
        return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
    }

    static String message(Exception e) { return e.getMessage() == null ? "" : e.getMessage(); }

    static String type(Exception e) { return e instanceof Fail ? ((Fail) e).type : e.getClass().getName(); }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String xml(List<Element> elements) {
        return elements.stream().map(AssetServer::xml).collect(Collectors.joining());
    }

    static String xml(Node n) {
        if (!(n instanceof Element)) {
            return n instanceof Text ? esc(n.getNodeValue()) : "";
        }
        Element e = (Element) n;
        StringBuilder sb = new StringBuilder("<" + e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            sb.append(" ").append(attrs.item(i).getNodeName()).append("=\"");
            sb.append(esc(attrs.item(i).getNodeValue())).append("\"");
        }
        sb.append(">");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            sb.append(xml(c));
        }
        return sb.append("</").append(e.getTagName()).append(">").toString();
    }
}
