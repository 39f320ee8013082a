/*
 * Signs fiscal XML documents with enveloped XML signatures, using a private key held on a PKCS#11
 * token. Each public method chooses the element name to sign and hands off to one synchronized
 * routine. That routine registers the token provider on first use, logs in with the given PIN and
 * picks a key. It then signs every matching element in place and serializes the result. Any
 * failure appends its cause chain to the public errors string before it is rethrown.
 */
package br.com.prinenex.sigeupwebclient.assinador;

import br.com.prinenex.sigeupwebclient.views.ConfigDialogInterface;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AssinarXMLsCertfificadoA3 {

    /**
     * Accumulates failure text across calls, and nothing in this class resets it.
     */
    public String errors = "";
    /**
     * Provider configured on the first call and reused afterwards; it is only touched inside the
     * synchronized assina, so two threads cannot configure it or log in at once.
     */
    private AuthProvider token;

    public String assinaEnviNFe(String xml, String senha) throws Exception {
        return assina(xml, senha, "infNFe");
    }

    public String assinaInutNFe(String xml, String senha) throws Exception {
        return assina(xml, senha, "infInut");
    }

    public String assinaCancNFe(String xml, String senha) throws Exception {
        return assina(xml, senha, "infEvento");
    }

    public String assinaMDFe(String xml, String senha) throws Exception {
        return assina(xml, senha, "infMDFe");
    }

    public String assinaCTe(String xml, String senha) throws Exception {
        return assina(xml, senha, "infCte");
    }

    // assina cada elemento "tag" com o certificado do token A3; a Signature fica logo depois dele
    private synchronized String assina(String xml, String senha, String tag) throws Exception {
        try {
            if (token == null) {
                // The inline configuration names the provider A3 and takes the native library path
                // from the shared DADOS properties.
                token = (AuthProvider) Security.getProvider("SunPKCS11")
                        .configure("--name=A3\nlibrary=" + ConfigDialogInterface.DADOS.getProperty("pkcs11"));
                Security.addProvider(token);
            }
            // Logging out first makes the following load perform a fresh login with this call's
            // PIN, so a wrong PIN fails even after an earlier call succeeded.
            token.logout();
            KeyStore ks = KeyStore.getInstance("PKCS11", token);
            ks.load(null, senha.toCharArray());
            KeyStore.PrivateKeyEntry certificado = null;
            for (String alias : Collections.list(ks.aliases())) {
                // Only the first alias holding a private key, in the keystore's enumeration order,
                // is used; any later key entries are ignored.
                if (certificado == null && ks.isKeyEntry(alias)) {
                    certificado = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
                }
            }
            if (certificado == null) {
                throw new KeyStoreException("Nenhum certificado com chave privada no token");
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required so getElementsByTagNameNS below can match elements
            // inside the fiscal namespaces.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            doc.setXmlStandalone(true);

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The transform list (enveloped, then inclusive canonicalization) and the KeyInfo
            // carrying the token's certificate are built once and reused for every element signed.
            List<Transform> transforms = List.of(
                    fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificado.getCertificate()))));

            // The wildcard matches the tag in any namespace; the list is live, but the Signature
            // elements added in the loop never match the tag, so its length stays fixed.
            NodeList elementos = doc.getElementsByTagNameNS("*", tag);
            for (int i = 0; i < elementos.getLength(); i++) {
                Element elemento = (Element) elementos.item(i);
                // Declaring Id as an ID attribute lets the reference resolve to this element, e.g.
                // infNFe Id="NFe1" gives the URI #NFe1.
                elemento.setIdAttribute("Id", true);
                Reference ref = fac.newReference("#" + elemento.getAttribute("Id"),
                        fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
                SignedInfo si = fac.newSignedInfo(
                        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
                // The signature is inserted into the parent just before the element's next
                // sibling, i.e. directly after the element; for a last child the sibling is null
                // and the signature is appended, with the same effect.
                DOMSignContext contexto = new DOMSignContext(certificado.getPrivateKey(), elemento.getParentNode());
                contexto.setNextSibling(elemento.getNextSibling());
                fac.newXMLSignature(si, keyInfo).sign(contexto);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration is written only when the input began with one.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xml.startsWith("<?xml") ? "no" : "yes");
            StringWriter saida = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(saida));
            return saida.toString();
        } catch (Exception e) {
            // Walks the cause chain so wrapped provider errors reach errors, then rethrows the
            // original exception unchanged.
            for (Throwable causa = e; causa != null; causa = causa.getCause()) {
                errors += causa + " ";
            }
            throw e;
        }
    }

}
