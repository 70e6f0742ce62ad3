// Stand-in for the eRepository server (SOAP web service IERepositoryWebService and its REST file
// endpoint), which cannot be had here. Files live in <folder>/<repository>/<fileId>.<ext>, their
// metadata is kept in memory (ERepositoryStore); files already in the folder at start are
// registered in state Unknown.
package tsman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import tsman.stubs.ERepositoryStore.Entry;
import tsman.stubs.ERepositoryStore.Refused;

public class ERepositoryStandIn {

    private static final Logger logger = LoggerFactory.getLogger(ERepositoryStandIn.class);

    private static final String CONTRACT_NS = "http://cz.jalmenex.com/eRepository/contract";
    private static final String SOAP_PATH = "/erepository/erepository-1/WA/soap";
    private static final String REST_FILE_PATH = "/erepository/erepository-1/WA/rest/file";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    private static final Set<String> STATES = Set.of("Unknown", "NotSigned", "SignedWithoutTimestamp", "SignedWithTimestamp", "Unrecognized");

    private final int port;
    private final ERepositoryStore store;
    private HttpServer server;
    private ExecutorService executor;

    public ERepositoryStandIn(int port, Path folder) {
        this.port = port;
        this.store = new ERepositoryStore(folder);
    }

    public void start() throws IOException {
        int registered = store.registerStoredFiles();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SOAP_PATH, this::handleSoap);
        server.createContext(REST_FILE_PATH, this::handleRest);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        logger.info("eRepository stand-in on http://127.0.0.1:{}, {} files registered", port, registered);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handleSoap(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!SOAP_PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "text/plain; charset=utf-8", "Only POST".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int status = 200;
            SOAPMessage answer;
            try {
                answer = soapOperation(exchange);
            } catch (Refused e) {
                logger.info("SOAP fault: {}", e.getMessage());
                status = 500;
                answer = fault("Client", e.getMessage());
            } catch (Exception e) {
                logger.error("SOAP request failed", e);
                status = 500;
                answer = fault("Server", e.toString());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            answer.writeTo(out);
            send(exchange, status, "text/xml; charset=utf-8", out.toByteArray());
        } catch (SOAPException e) {
            throw new IOException(e);
        }
    }

    /** Runs the operation in the body (it must match SOAPAction); answers <operation>Response. */
    private SOAPMessage soapOperation(HttpExchange exchange) throws Exception {
        Element operation = operationElement(exchange.getRequestBody());
        String name = operation.getLocalName();
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        action = action.substring(action.lastIndexOf('/') + 1);
        if (!CONTRACT_NS.equals(operation.getNamespaceURI()) || (!action.isEmpty() && !action.equals(name))) {
            throw new Refused(400, "Operace " + name + " neodpovida SOAPAction " + action + " nebo jmennemu prostoru");
        }
        SOAPMessage answer = MessageFactory.newInstance().createMessage();
        SOAPElement response = answer.getSOAPBody().addChildElement(name + "Response", "", CONTRACT_NS);
        Element file = child(operation, "file");
        synchronized (store) {
            switch (name) {
                case "ListFileMetadataPaged" -> {
                    Element filter = child(operation, "filter");
                    SOAPElement result = response.addChildElement(name + "Result");
                    for (Entry entry : store.list(text(filter, "Repository"), state(text(filter, "SignatureStateInclude")),
                            dateTime(filter, "SignatureExpirationFrom"), dateTime(filter, "SignatureExpirationTo"),
                            number(operation, "offset", 0), number(operation, "length", Integer.MAX_VALUE))) {
                        writeMetadata(entry, result.addChildElement("FileMetadataDto"));
                    }
                }
                case "LoadFileMetadata" ->
                        writeMetadata(store.find(text(file, "Repository"), text(file, "FileID")), response.addChildElement(name + "Result"));
                case "UpdateFileMetadata" ->
                        store.updateMetadata(text(file, "Repository"), text(file, "FileID"), readMetadata(child(operation, "metadata")));
                case "PrepareMetadataForAdd", "PrepareMetadataForUpdate" -> {
                    Element metadataElement = child(operation, "metadata");
                    Entry metadata = readMetadata(metadataElement);
                    metadata.forAdd = name.endsWith("Add");
                    metadata.repository = text(operation, "repository");
                    String extension = text(metadataElement, "FileExtension");
                    metadata.extension = extension == null ? "" : extension;
                    metadata.creator = text(child(operation, "context"), "ClientMachineName");
                    response.addChildElement(name + "Result").addTextNode(store.prepare(metadata));
                }
                case "DeleteFile" -> store.delete(text(file, "Repository"), text(file, "FileID"));
                default -> throw new Refused(400, "Neznama operace " + name);
            }
        }
        return answer;
    }

    /** The element inside soap:Body of a SOAP 1.1 envelope. */
    private static Element operationElement(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document;
        try {
            document = factory.newDocumentBuilder().parse(in);
        } catch (SAXException e) {
            throw new Refused(400, "Neplatne XML: " + e.getMessage());
        }
        Element envelope = document.getDocumentElement();
        if (!SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new Refused(400, "Neni SOAP 1.1 Envelope");
        }
        Element operation = firstElement(child(envelope, "Body"));
        if (operation == null) {
            throw new Refused(400, "Prazdne SOAP Body");
        }
        return operation;
    }

    /** The settable metadata fields; an absent one is null (SignatureState Unknown). */
    private static Entry readMetadata(Element metadata) throws Refused {
        Entry entry = new Entry();
        entry.fileDate = dateTime(metadata, "FileDate");
        entry.patientId = text(metadata, "PatientID");
        entry.thumbprint = text(metadata, "SignatureCertificateThumbprint");
        entry.signatureExpiration = dateTime(metadata, "SignatureExpiration");
        String state = state(text(metadata, "SignatureState"));
        entry.signatureState = state == null ? "Unknown" : state;
        entry.tag = text(metadata, "Tag");
        entry.visitId = text(metadata, "VisitID");
        return entry;
    }

    private void writeMetadata(Entry entry, SOAPElement parent) throws SOAPException {
        add(parent, "Created", format(entry.created));
        add(parent, "Creator", entry.creator);
        add(parent, "FileDate", format(entry.fileDate));
        add(parent, "FileID", entry.fileId);
        add(parent, "FilePath", store.path(entry).toString());
        add(parent, "Length", Long.toString(entry.length));
        add(parent, "Modified", format(entry.modified));
        add(parent, "PatientID", entry.patientId);
        add(parent, "Repository", entry.repository);
        add(parent, "Sha256", entry.sha256);
        add(parent, "SignatureCertificateThumbprint", entry.thumbprint);
        add(parent, "SignatureExpiration", format(entry.signatureExpiration));
        add(parent, "SignatureState", entry.signatureState);
        add(parent, "Tag", entry.tag);
        add(parent, "VisitID", entry.visitId);
    }

    private static SOAPMessage fault(String code, String message) throws SOAPException {
        SOAPMessage answer = MessageFactory.newInstance().createMessage();
        answer.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, code), message);
        return answer;
    }

    /** GET downloads, PUT adds (answers FileIdentifierDto XML), POST replaces a file. */
    private void handleRest(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                if (!REST_FILE_PATH.equals(exchange.getRequestURI().getPath())) {
                    throw new Refused(404, "Not found");
                }
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                switch (exchange.getRequestMethod()) {
                    case "GET" -> send(exchange, 200, "application/octet-stream", store.read(query.get("repo"), query.get("file")));
                    case "PUT" -> send(exchange, 200, "application/xml; charset=utf-8",
                            identifierXml(store.add(query.get("metadata"), exchange.getRequestBody().readAllBytes())));
                    case "POST" -> send(exchange, 200, "application/xml; charset=utf-8", identifierXml(store.replace(query.get("repo"),
                            query.get("file"), query.get("metadata"), exchange.getRequestBody().readAllBytes())));
                    default -> {
                        exchange.getResponseHeaders().set("Allow", "GET, PUT, POST");
                        throw new Refused(405, "Metoda " + exchange.getRequestMethod() + " neni podporovana");
                    }
                }
            } catch (Refused e) {
                logger.info("REST {} refused: {} {}", exchange.getRequestMethod(), e.status, e.getMessage());
                send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.error("REST request failed", e);
                send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] identifierXml(Entry entry) {
        return String.format("<FileIdentifierDto><repository>%s</repository><fileId>%s</fileId><fileExtension>%s</fileExtension></FileIdentifierDto>",
                escape(entry.repository), escape(entry.fileId), escape(entry.extension)).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws Refused {
        Map<String, String> result = new HashMap<>();
        try {
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                result.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "Neplatny dotaz: " + e.getMessage());
        }
        return result;
    }

    private static String state(String name) throws Refused {
        if (name != null && !STATES.contains(name)) {
            throw new Refused(400, "Neznamy stav podpisu " + name);
        }
        return name;
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    /** Text of the child element; null when it is absent or empty. */
    private static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        String text = element == null ? null : element.getTextContent();
        return text == null || text.isEmpty() ? null : text;
    }

    private static LocalDateTime dateTime(Element parent, String localName) throws Refused {
        String text = text(parent, localName);
        try {
            return text == null ? null : LocalDateTime.parse(text.trim());
        } catch (DateTimeParseException e) {
            throw new Refused(400, "Neplatne datum " + localName + ": " + text);
        }
    }

    private static int number(Element parent, String localName, int absent) throws Refused {
        String text = text(parent, localName);
        try {
            int value = text == null ? absent : Integer.parseInt(text.trim());
            if (value < 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new Refused(400, "Neplatne cislo " + localName + ": " + text);
        }
    }

    private static String format(LocalDateTime value) {
        return value == null ? null : value.format(DATE_TIME);
    }

    private static void add(SOAPElement parent, String name, String value) throws SOAPException {
        SOAPElement element = parent.addChildElement(name);
        if (value != null && !value.isEmpty()) {
            element.addTextNode(value);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
