/*
 * Runs three Socket.IO servers on ports 3700, 3701 and 3702 of a configured host, each answering a
 * "send" event by signing the Base64 XML in a Message with a shared AssinarXMLsCertfificadoA3
 * instance and sending the result back as a "message" event. start builds one Configuration, reads
 * the host from conf/config.txt, then creates each server after moving the port, registers its
 * listeners and starts it. The three handler sets are identical, so a request behaves the same on
 * any port. stop shuts all three down and needs start to have run first, since only start assigns
 * the server fields.
 */
package br.com.prinenex.sigeupwebclient.server;

import br.com.prinenex.sigeupweb.common.Util;
import br.com.prinenex.sigeupwebclient.assinador.AssinarXMLsCertfificadoA3;
import br.com.prinenex.sigeupwebclient.views.ConfigDialogInterface;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state is static, so one set of servers and one signer exist per class loader.
 */
public class Server {

    /**
     * Request codes a client puts in Message.code; each reply carries the request code plus one
     * (201 becomes 202, 301 becomes 302, and so on), or 9999 when signing fails.
     */
    private final static int codeAssinaXmlNfe = 201;
    private final static int codeAssinaXmlCancelamento = 301;
    private final static int codeAssinaXmlInutilizacao = 401;
    private final static int codeAssinaXmlMDFe = 501;
    private final static int codeAssinaXmlMDFeCancelamento = 601;
    private final static int codeAssinaXmlCTe = 701;
    private final static int codeAssinaXmlCTeCancelamento = 801;

    /**
     * One server per port, 3700, 3701 and 3702 in that order, assigned only by start.
     */
    public static SocketIOServer server;
    public static SocketIOServer server2;
    public static SocketIOServer server3;
    /**
     * Single signer shared by the handlers of all three servers; its public errors field is
     * cleared at the start of each request and appended to the reply text when signing fails.
     */
    public static AssinarXMLsCertfificadoA3 a3 = new AssinarXMLsCertfificadoA3();
    
    public static void start() {
        
        // One Configuration is reused for all three servers; only the port is changed between
        // them.
        Configuration config = new Configuration();
        
        // Fallback host, kept only when reading the configuration throws.
        String ip = "127.0.0.1";

        String filePath;
        try {
            // An empty-path File resolves to the JVM's working directory, so conf/config.txt is
            // looked up relative to where the program was launched.
            filePath = new File("").getAbsolutePath();

            Util.leArquivoConfiguracao(filePath + System.getProperty("file.separator")+"conf"+System.getProperty("file.separator")+"config.txt", ConfigDialogInterface.DADOS);
            ip = ConfigDialogInterface.DADOS.getProperty("ip","");
        } catch (Exception ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.err.println("iniciando serviço no Ip " + ip);
        config.setHostname(ip);

        // Frame and HTTP body limits of 999999999 bytes let large payloads through in one message;
        // Base64 grows the XML by a third, so a 3 MB XML arrives as 4 MB.
        config.setMaxFramePayloadLength(999999999);
        config.setMaxHttpContentLength(999999999);
        // SO_REUSEADDR lets the ports be bound again right after a previous run closed them.
        config.getSocketConfig().setReuseAddress(true);

        // The port is set just before each server is constructed, giving 3700, 3701 and 3702.
        config.setPort(3700);
        server = new SocketIOServer(config);
        
        config.setPort(3701);
        server2 = new SocketIOServer(config);
        config.setPort(3702);
        server3 = new SocketIOServer(config);
        
        // Sends a code 200 greeting with empty XML, zero ids and null senha to each client as soon
        // as it connects.
        server.addConnectListener(new ConnectListener() {
            public void onConnect(SocketIOClient client) {
                System.out.println("onConnected");
                client.sendEvent("message", new Message(200, "Sistema Conectado!", "", 0, null, 0));
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            public void onDisconnect(SocketIOClient client) {
                System.out.println("onDisconnected");

            }
        });
        // Handles a signing request: the client's Message is deserialized, changed in place and
        // sent back to the same client as the reply.
        server.addEventListener("send", Message.class, new DataListener<Message>() {
            public void onData(SocketIOClient client, Message data, AckRequest ackSender) {

                String xmlAssinado = null;

                // Recreates the signer if other code has set the public static field to null.
                if (a3 == null) {
                    a3 = new AssinarXMLsCertfificadoA3();
                }
                
                try {
                    // Cleared before signing so the error text appended on failure holds only what
                    // this attempt recorded.
                    a3.errors = "";
                    // A code not listed here matches no case, so the Message goes back unchanged,
                    // with its original code and XML.
                    switch (data.getCode()) {
                        case codeAssinaXmlNfe:
                            // The reply code is set before signing; if signing throws, the catch
                            // overwrites it with 9999.
                            data.setCode(202);
                            // Decodes the Base64 payload, signs the XML with the client's
                            // password, then re-encodes the signed result so the reply keeps the
                            // same Base64 form. Example: code 201 with Base64 XML returns code
                            // 202, Base64 of the signed XML and the ready message.
                            xmlAssinado = a3.assinaEnviNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlInutilizacao:
                            // Inutilização has its own signing method and its own ready message,
                            // replying with code 402.
                            data.setCode(402);
                            xmlAssinado = a3.assinaInutNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Inutilização Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCancelamento:
                            // NF-e cancellation replies with 302 and the same ready message as
                            // NF-e.
                            data.setCode(302);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFe:
                            data.setCode(502);
                            // MDF-e has its own signing method and its own ready message, replying
                            // with 502.
                            xmlAssinado = a3.assinaMDFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML MDFe Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFeCancelamento:
                            data.setCode(602);
                            // MDF-e cancellation goes through the same assinaCancNFe call as NF-e
                            // cancellation; only the reply code 602 differs.
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTe:
                            data.setCode(702);
                            // CT-e has its own signing method and replies with 702.
                            xmlAssinado = a3.assinaCTe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTeCancelamento:
                            data.setCode(802);
                            // CT-e cancellation also uses assinaCancNFe, replying with 802.
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                    }

                } catch (Exception e) {
                    // Any exception in the try, including malformed Base64 from decodeXml or a
                    // null payload, lands here; the reply drops the XML and joins the exception
                    // message, which may print as "null", with the signer's errors after an HTML
                    // line break.
                    data.setCode(9999);
                    data.setXml(null);
                    data.setMessage("Houve um erro ao Assinar o XML" + e.getMessage()+" <br>"+a3.errors);
                    // Only the exception's toString reaches standard error; no stack trace is
                    // printed.
                    System.err.println(e);
                }

                // The reply is sent whether signing succeeded, failed or the code matched no case,
                // on the same "message" event the greeting uses.
                client.sendEvent("message", data);
            }

        });

        System.out.println("Starting server...");
        // The first server is started before any listeners are attached to the other two.
        server.start();
        System.out.println("Server started");

        // serve local 2
        
        server2.addConnectListener(new ConnectListener() {
            public void onConnect(SocketIOClient client) {
                System.out.println("onConnected");
                client.sendEvent("message", new Message(200, "Sistema Conectado!", "", 0, null, 0));
            }
        });
        server2.addDisconnectListener(new DisconnectListener() {
            public void onDisconnect(SocketIOClient client) {
                System.out.println("onDisconnected");

            }
        });
        // Duplicates the port 3700 handler case for case; a change to one has to be copied to the
        // other two to keep the ports equivalent.
        server2.addEventListener("send", Message.class, new DataListener<Message>() {
            // Declaring throws Exception here lets exceptions raised outside the try, such as from
            // the signer's constructor, leave onData.
            public void onData(SocketIOClient client, Message data, AckRequest ackSender) throws Exception {

                String xmlAssinado = null;

                if (a3 == null) {
                    a3 = new AssinarXMLsCertfificadoA3();
                }
                try {
                    a3.errors = "";
                    switch (data.getCode()) {
                        case codeAssinaXmlNfe:
                            data.setCode(202);
                            xmlAssinado = a3.assinaEnviNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlInutilizacao:
                            data.setCode(402);
                            xmlAssinado = a3.assinaInutNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Inutilização Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCancelamento:
                            data.setCode(302);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFe:
                            data.setCode(502);
                            xmlAssinado = a3.assinaMDFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML MDFe Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFeCancelamento:
                            data.setCode(602);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTe:
                            data.setCode(702);
                            xmlAssinado = a3.assinaCTe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTeCancelamento:
                            data.setCode(802);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                    }

                } catch (Exception e) {
                    data.setCode(9999);
                    data.setXml(null);
                    data.setMessage("Houve um erro ao Assinar o XML" + e.getMessage()+" <br>"+a3.errors);
                    System.err.println(e);
                }

                client.sendEvent("message", data);
            }

        });
        // Started only after its listeners are attached.
        server2.start();
        
        // serve local 3
        
        server3.addConnectListener(new ConnectListener() {
            public void onConnect(SocketIOClient client) {
                System.out.println("onConnected");
                client.sendEvent("message", new Message(200, "Sistema Conectado!", "", 0, null, 0));
            }
        });
        server3.addDisconnectListener(new DisconnectListener() {
            public void onDisconnect(SocketIOClient client) {
                System.out.println("onDisconnected");

            }
        });
        // Third copy of the same handler, for port 3702.
        server3.addEventListener("send", Message.class, new DataListener<Message>() {
            public void onData(SocketIOClient client, Message data, AckRequest ackSender) throws Exception {

                String xmlAssinado = null;

                if (a3 == null) {
                    a3 = new AssinarXMLsCertfificadoA3();
                }
                try {
                    a3.errors = "";
                    switch (data.getCode()) {
                        case codeAssinaXmlNfe:
                            data.setCode(202);
                            xmlAssinado = a3.assinaEnviNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlInutilizacao:
                            data.setCode(402);
                            xmlAssinado = a3.assinaInutNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Inutilização Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCancelamento:
                            data.setCode(302);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFe:
                            data.setCode(502);
                            xmlAssinado = a3.assinaMDFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML MDFe Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlMDFeCancelamento:
                            data.setCode(602);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTe:
                            data.setCode(702);
                            xmlAssinado = a3.assinaCTe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                        case codeAssinaXmlCTeCancelamento:
                            data.setCode(802);
                            xmlAssinado = a3.assinaCancNFe(data.decodeXml(data.getXml()), data.getSenha());
                            System.out.println(xmlAssinado);
                            data.setXml(data.encodeXml(xmlAssinado));
                            data.setMessage("XML Assinado Pronto para envio");
                            break;
                    }

                } catch (Exception e) {
                    data.setCode(9999);
                    data.setXml(null);
                    data.setMessage("Houve um erro ao Assinar o XML" + e.getMessage()+" <br>"+a3.errors);
                    System.err.println(e);
                }

                client.sendEvent("message", data);
            }

        });
        server3.start();
        
    }

    /**
     * Stops the servers in creation order; start must have run, since only start assigns these
     * fields, otherwise the first call throws NullPointerException.
     */
    public static void stop() {
        server.stop();
        server2.stop();
        server3.stop();
        System.out.println("Server stoped");
    }

}
