/*
 * Tests the signing server end to end over Socket.IO. The application is started once, and a fresh
 * WebSocket client on each of ports 3700 to 3702 sends Base64-encoded XML with a request code and
 * a PIN. The returned document must carry a verifiable Signature after every signed element.
 * Another test covers wrong-PIN and unparsable-XML errors (code 9999) and checks that answers
 * reach only the sender. Finally the server is stopped, and every port must refuse connections.
 */
package br.com.prinenex.sigeupwebclient.server;

import br.com.prinenex.sigeupwebclient.Main;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

// needs the stand-in token from stubs/a3-token.sh (PIN 1234)
class ServerTest {

    /**
     * PIN the token accepts; the error test uses 0000 as a rejected one.
     */
    private static final String PIN = "1234";
    /**
     * Batch with two infNFe elements, so a correct answer must contain two Signatures, one after
     * each.
     */
    private static final String NFE = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote>"
            + "<NFe><infNFe Id=\"NFe1\" versao=\"4.00\"><ide><nNF>1</nNF></ide></infNFe></NFe>"
            + "<NFe><infNFe Id=\"NFe2\" versao=\"4.00\"><ide><nNF>2</nNF></ide></infNFe></NFe></enviNFe>";

    // request code, answer code, signed element, document
    private static final String[][] DOCUMENTOS = {
        {"201", "202", "infNFe", NFE},
        {"301", "302", "infEvento", "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote>"
            + "<evento versao=\"1.00\"><infEvento Id=\"ID1\"><tpEvento>110111</tpEvento></infEvento></evento></envEvento>"},
        {"401", "402", "infInut", "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infInut Id=\"ID1\"><xServ>INUTILIZAR</xServ></infInut></inutNFe>"},
        {"501", "502", "infMDFe", "<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\"><infMDFe Id=\"MDFe1\" versao=\"3.00\"><ide><nMDF>1</nMDF></ide></infMDFe></MDFe>"},
        {"601", "602", "infEvento", "<eventoMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><infEvento Id=\"ID1\"><tpEvento>110111</tpEvento></infEvento></eventoMDFe>"},
        {"701", "702", "infCte", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\"><infCte Id=\"CTe1\" versao=\"4.00\"><ide><nCT>1</nCT></ide></infCte></CTe>"},
        {"801", "802", "infEvento", "<eventoCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"4.00\"><infEvento Id=\"ID1\"><tpEvento>110111</tpEvento></infEvento></eventoCTe>"},
    };

    @BeforeAll
    static void start() {
        // Starts the server through Main, which also registers its shutdown hook, before any test
        // connects.
        Main.main(new String[0]);
    }

    @AfterAll
    static void stopFreesThePorts() {
        // Stopping explicitly, rather than relying on the hook, lets the loop check that each port
        // has been released.
        Server.stop();
        for (int port = 3700; port <= 3702; port++) {
            int p = port;
            // A refused connection surfaces as ConnectException; a successful connect fails the
            // assertion.
            assertThrows(ConnectException.class, () -> new java.net.Socket("127.0.0.1", p).close());
        }
    }

    // connects and checks the greeting
    private static Socket connect(int port, BlockingQueue<JSONObject> mensagens) throws Exception {
        // forceNew gives every call its own connection instead of one shared per address, and only
        // the WebSocket transport is allowed.
        Socket socket = IO.socket("http://127.0.0.1:" + port, IO.Options.builder().setForceNew(true).setTransports(new String[] {WebSocket.NAME}).build());
        // The payload is taken from the last argument of each message event and queued for
        // polling.
        socket.on("message", args -> mensagens.add((JSONObject) args[args.length - 1]));
        socket.connect();
        // The first message must be the greeting; a timeout returns null and getInt then fails the
        // test.
        JSONObject saudacao = mensagens.poll(10, TimeUnit.SECONDS);
        assertEquals(200, saudacao.getInt("code"));
        assertEquals("Sistema Conectado!", saudacao.getString("message"));
        return socket;
    }

    // sends the request from a new client and returns the answer
    private static JSONObject send(int port, int code, String xml, String senha) throws Exception {
        BlockingQueue<JSONObject> mensagens = new LinkedBlockingQueue<>();
        Socket socket = connect(port, mensagens);
        try {
            socket.emit("send", new JSONObject().put("code", code).put("senha", senha)
                    .put("xml", Base64.getEncoder().encodeToString(xml.getBytes())));
            // Returns the first message after the greeting, or null if nothing arrives within 30
            // seconds; the socket is closed either way.
            return mensagens.poll(30, TimeUnit.SECONDS);
        } finally {
            socket.close();
        }
    }

    @Test
    void signsEachDocumentKindOnEachPort() throws Exception {
        for (int port = 3700; port <= 3702; port++) {
            for (String[] documento : DOCUMENTOS) {
                // Every document kind is sent on every port, 21 requests in all, and the answer
                // code must be the paired one, e.g. 201 expects 202.
                JSONObject resposta = send(port, Integer.parseInt(documento[0]), documento[3], PIN);
                assertEquals(Integer.parseInt(documento[1]), resposta.getInt("code"), port + " " + documento[0]);
                assertSigned(new String(Base64.getDecoder().decode(resposta.getString("xml"))), documento[2]);
            }
        }
    }

    @Test
    void eachPortAnswersOnlyTheSenderAnd9999WithTheReason() throws Exception {
        for (int port = 3700; port <= 3702; port++) {
            BlockingQueue<JSONObject> outroCliente = new LinkedBlockingQueue<>();
            // This client stays connected throughout and must receive nothing beyond its greeting.
            Socket outro = connect(port, outroCliente);
            assertEquals(202, send(port, 201, NFE, PIN).getInt("code"));
            // A wrong PIN yields 9999 with the PKCS#11 reason in the message, and the next request
            // with the right PIN must succeed again.
            JSONObject resposta = send(port, 201, NFE, "0000");
            assertEquals(9999, resposta.getInt("code"), "" + port);
            assertTrue(resposta.getString("message").contains("CKR_PIN_INCORRECT"), resposta.getString("message"));
            assertEquals(202, send(port, 201, NFE, PIN).getInt("code"));

            // An empty document fails XML parsing and is also reported as 9999, with the parser
            // exception in the message.
            resposta = send(port, 201, "", PIN);
            assertEquals(9999, resposta.getInt("code"));
            assertTrue(resposta.getString("message").contains("SAXParseException"), resposta.getString("message"));
            outro.close();
            // poll without a timeout returns null when the queue is empty, since connect already
            // consumed the greeting.
            assertNull(outroCliente.poll(), "" + port);
        }
    }

    // every element "tag" is followed by a Signature of the fiscal layout that verifies with the token's certificate
    private static void assertSigned(String xml, String tag) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList elementos = doc.getElementsByTagNameNS("*", tag);
        NodeList assinaturas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertTrue(elementos.getLength() > 0);
        // One Signature per signed element; the i-th signature in document order pairs with the
        // i-th element.
        assertEquals(elementos.getLength(), assinaturas.getLength());
        Certificate certificado = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream("stubs/token/a3.cer"));
        for (int i = 0; i < elementos.getLength(); i++) {
            Element elemento = (Element) elementos.item(i);
            elemento.setIdAttribute("Id", true);
            // assertSame requires the Signature to be the node immediately after the element.
            assertSame(assinaturas.item(i), elemento.getNextSibling());
            DOMValidateContext ctx = new DOMValidateContext(certificado.getPublicKey(), assinaturas.item(i));
            // Turns off the JDK's secure validation mode, whose restrictions can reject the SHA-1
            // algorithms this signer uses.
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            Reference ref = (Reference) assinatura.getSignedInfo().getReferences().get(0);
            assertEquals("#" + elemento.getAttribute("Id"), ref.getURI());
            assertEquals(DigestMethod.SHA1, ref.getDigestMethod().getAlgorithm());
            assertEquals(SignatureMethod.RSA_SHA1, assinatura.getSignedInfo().getSignatureMethod().getAlgorithm());
            assertEquals(CanonicalizationMethod.INCLUSIVE, assinatura.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
            // The KeyInfo's first X509Data must carry exactly the certificate from the file.
            assertEquals(certificado, ((X509Data) assinatura.getKeyInfo().getContent().get(0)).getContent().get(0));
            // validate recomputes the reference digest and checks the signature value against the
            // certificate's public key.
            assertTrue(assinatura.validate(ctx));
        }
    }

}
