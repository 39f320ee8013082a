/*
 * Carries one signing request or reply between a socket client and the local server: a numeric
 * code, a Base64-encoded XML payload, a password and two ids, plus helpers that convert the
 * payload to and from Base64.
 */
package br.com.prinenex.sigeupwebclient.server;

import java.util.Base64;

public class Message {

    private int code;
    private int requestId;
    private int documentoId;
    private String xml;
    private String message;
    private String senha;

    public Message() {
    }

    public Message(int code, String message, String xml, int documentoId, String senha, int requestId) {
        this.code = code;
        this.message = message;
        this.xml = xml;
        this.documentoId = documentoId;
        this.senha = senha;
        this.requestId = requestId;
    }

    /**
     * Decodes Base64 text back to the XML string using the platform default charset; malformed
     * Base64 throws IllegalArgumentException and a null argument throws NullPointerException.
     */
    public String decodeXml(String xml) {
        byte[] decoded = Base64.getDecoder().decode(xml);
        return new String(decoded);
    }

    /**
     * Encodes with the platform default charset, the same charset decodeXml uses within one JVM.
     */
    public String encodeXml(String xml) {
        byte[] bytesEncoded = Base64.getEncoder().encode(xml.getBytes());
        return new String(bytesEncoded);
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getDocumentoId() {
        return documentoId;
    }

    public void setDocumentoId(int documentoId) {
        this.documentoId = documentoId;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Leaves out senha, so printing the object does not show the password.
        return "Message{" + "code=" + code + ", message=" + message + ", xml=" + getXml()
                + ", documentoId=" + documentoId + ", requestId=" + requestId + '}';
    }

}
